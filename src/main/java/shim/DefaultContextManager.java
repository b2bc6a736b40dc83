package shim;

import context.ImmutableContext;
import trace.Context2;
import trace.ContextProvider;
import trace.Scope;

public class DefaultContextManager implements ContextProvider {

  /**
   * Protected, so only this package or subclasses can create it.
   */
  protected DefaultContextManager() {}

  /**
   * Every Context2 passed in must be a ShimContext. Any other kind throws ClassCastException.
   */
  private static ImmutableContext toImmutableContext(Context2 context) {
    return ((ShimContext) context).unwrap();
  }

  private static Context2 wrap(ImmutableContext delegate) {
    return new ShimContext(delegate);
  }

  @Override
  public Context2 withScope(Context2 context, Scope scope) {
    ImmutableContext immutableContext = toImmutableContext(context);
    return wrap(SpanScopes.withSpanScope(immutableContext, scope));
  }

  @Override
  public Context2 current() {
    // Wraps a new ShimContext on each call, so two results are never the same object.
    return wrap(ImmutableContext.current());
  }

  @Override
  public Scope getScope(Context2 context) {
    return SpanScopes.getSpanScope(toImmutableContext(context));
  }
}
