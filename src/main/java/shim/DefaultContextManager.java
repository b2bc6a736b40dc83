package shim;

import io.grpc.Context;
import io.opencensus.trace.ContextHandle;
import io.opencensus.trace.ContextManager;
import io.opencensus.trace.Span;

public class DefaultContextManager implements ContextManager {

  /**
   * Protected, so only this package or subclasses can create it.
   */
  protected DefaultContextManager() {}

  /**
   * Every ContextHandle passed in must be a ShimContext. Any other kind throws ClassCastException.
   */
  private static Context toImmutableContext(ContextHandle context) {
    return ((ShimContext) context).unwrap();
  }

  private static ContextHandle wrap(Context delegate) {
    return new ShimContext(delegate);
  }

  @Override
  public ContextHandle withValue(ContextHandle context, Span scope) {
    Context immutableContext = toImmutableContext(context);
    return wrap(SpanScopes.withSpanScope(immutableContext, scope));
  }

  @Override
  public ContextHandle currentContext() {
    // Wraps a new ShimContext on each call, so two results are never the same object.
    return wrap(Context.current());
  }

  @Override
  public Span getValue(ContextHandle context) {
    return SpanScopes.getSpanScope(toImmutableContext(context));
  }
}
