package shim;

import static org.junit.Assert.*;

import org.junit.Test;
import trace.Context2;
import trace.Scope;
import trace.ScopeConstants;

public class ContextBridgeTest {
  @Test
  public void scopeIsFoundAgainAndForkRestores() {
    Context2 root = ContextBridge.current();
    assertSame(ScopeConstants.DEFAULT, ContextBridge.getScope(root));
    Scope scope = new Scope() {};
    Context2 scoped = ContextBridge.withScope(root, scope);
    assertSame(scope, ContextBridge.getScope(scoped));
    assertSame(ScopeConstants.DEFAULT, ContextBridge.getScope(ContextBridge.current()));

    Context2 previous = scoped.fork();
    assertSame(scope, ContextBridge.getScope(ContextBridge.current()));
    scoped.restore(previous);
    assertSame(ScopeConstants.DEFAULT, ContextBridge.getScope(ContextBridge.current()));
  }

  @Test
  public void nullContextThrows() {
    assertThrows(NullPointerException.class, () -> SpanScopes.getSpanScope(null));
    assertThrows(NullPointerException.class, () -> SpanScopes.withSpanScope(null, ScopeConstants.DEFAULT));
  }
}
