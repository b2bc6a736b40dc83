package shim;

import context.ImmutableContext;
import trace.Context2;

/**
 * Adapts an {@code ImmutableContext} to a {@link Context2}.
 * */
class ShimContext implements Context2 {

  private final ImmutableContext delegate;

  public ShimContext(ImmutableContext delegate) {
    this.delegate = delegate;
  }

  @Override
  public Context2 fork() {
    return new ShimContext(delegate.fork());
  }

  @Override
  public void restore(Context2 context) {
    // The context must be a ShimContext. Any other Context2 throws ClassCastException.
    ShimContext s = (ShimContext) context;
    delegate.attach(s.delegate);
  }

  /**
   * Gives package code access to the wrapped context.
   */
  ImmutableContext unwrap() {
    return delegate;
  }
}
