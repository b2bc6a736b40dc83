/*
 * Checks ContextBridge, which keeps a Span scope inside an OpenCensus ContextHandle. A fresh
 * current context reports BlankSpan as its scope. withScope returns a new handle holding the given
 * span without changing the current context. attach makes that handle current until detach, given
 * the previous handle attach returned, restores the old one. SpanScopes rejects a null context
 * with NullPointerException.
 */
package shim;

import static org.junit.Assert.*;

import io.opencensus.trace.Annotation;
import io.opencensus.trace.AttributeValue;
import io.opencensus.trace.BlankSpan;
import io.opencensus.trace.ContextHandle;
import io.opencensus.trace.EndSpanOptions;
import io.opencensus.trace.Link;
import io.opencensus.trace.Span;
import io.opencensus.trace.SpanContext;
import java.util.Map;
import org.junit.Test;

public class ContextBridgeTest {
  @Test
  public void scopeIsFoundAgainAndForkRestores() {
    ContextHandle root = ContextBridge.current();
    assertSame(BlankSpan.INSTANCE, ContextBridge.getScope(root));
    // A minimal Span whose required methods do nothing, which is enough for it to be stored and
    // compared by identity.
    Span scope = new Span(SpanContext.INVALID, null) {
      @Override
      public void addAnnotation(String description, Map<String, AttributeValue> attributes) {}

      @Override
      public void addAnnotation(Annotation annotation) {}

      @Override
      public void addLink(Link link) {}

      @Override
      public void end(EndSpanOptions options) {}
    };
    ContextHandle scoped = ContextBridge.withScope(root, scope);
    assertSame(scope, ContextBridge.getScope(scoped));
    // withScope leaves the current context untouched, so it still reports BlankSpan until the
    // scoped handle is attached.
    assertSame(BlankSpan.INSTANCE, ContextBridge.getScope(ContextBridge.current()));

    ContextHandle previous = scoped.attach();
    assertSame(scope, ContextBridge.getScope(ContextBridge.current()));
    scoped.detach(previous);
    assertSame(BlankSpan.INSTANCE, ContextBridge.getScope(ContextBridge.current()));
  }

  @Test
  public void nullContextThrows() {
    assertThrows(NullPointerException.class, () -> SpanScopes.getSpanScope(null));
    assertThrows(NullPointerException.class, () -> SpanScopes.withSpanScope(null, BlankSpan.INSTANCE));
  }
}
