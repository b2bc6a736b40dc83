/*
 * Implements ContextManager on top of gRPC Context. Handles are ShimContext wrappers, and the span
 * is stored and read through SpanScopes under its key.
 */
package shim;

import io.grpc.Context;
import io.opencensus.trace.ContextHandle;
import io.opencensus.trace.ContextManager;
import io.opencensus.trace.Span;

public class DefaultContextManager implements ContextManager {

  protected DefaultContextManager() {}

  /**
   * Every ContextHandle passed in must be a ShimContext. Any other kind throws ClassCastException.
   */
  private static Context toContext(ContextHandle context) {
    return ((ShimContext) context).unwrap();
  }

  private static ContextHandle wrap(Context delegate) {
    return new ShimContext(delegate);
  }

  @Override
  public ContextHandle withValue(ContextHandle context, Span scope) {
    Context grpcContext = toContext(context);
    // gRPC withValue returns a child context, so the handle passed in keeps its old span.
    return wrap(SpanScopes.withSpanScope(grpcContext, scope));
  }

  @Override
  public ContextHandle currentContext() {
    // Each call allocates a new wrapper, so two handles for the same gRPC context are separate
    // objects.
    return wrap(Context.current());
  }

  @Override
  public Span getValue(ContextHandle context) {
    return SpanScopes.getSpanScope(toContext(context));
  }
}
