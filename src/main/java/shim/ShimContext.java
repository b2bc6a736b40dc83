package shim;

import io.grpc.Context;
import io.opencensus.trace.ContextHandle;

/**
 * Adapts an {@code io.grpc.Context} to a {@link ContextHandle}.
 * */
class ShimContext implements ContextHandle {

  private final Context delegate;

  public ShimContext(Context delegate) {
    this.delegate = delegate;
  }

  @Override
  public ContextHandle attach() {
    return new ShimContext(delegate.attach());
  }

  @Override
  public void detach(ContextHandle context) {
    // The context must be a ShimContext. Any other ContextHandle throws ClassCastException.
    ShimContext s = (ShimContext) context;
    delegate.detach(s.delegate);
  }

  /**
   * Gives package code access to the wrapped context.
   */
  Context unwrap() {
    return delegate;
  }
}
