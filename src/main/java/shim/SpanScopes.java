package shim;

import common.Checks;
import context.ImmutableContext;
import trace.Scope;
import trace.ScopeConstants;

/**
 * A provider for associating a value to a scoped Span Object.
 */
@Deprecated
public final class SpanScopes {

  /**
   * One key shared by getSpanScope and withSpanScope, so a scope set by one is found by the other.
   */
  private static final ImmutableContext.ContextKey<Scope> SPAN_KEY =
      ImmutableContext.createKey("opencensus-trace-span-key");

  /**
   * Returns the explicitly set Scope for the Span in the provided {@code context} or {@link
   * ScopeConstants#DEFAULT} if none is set.
   *
   * @param context the {@code ImmutableContext} get the span from.
   * @return the {@code Scope} to associate with the newly created {@code Span}.
   * @throws NullPointerException if {@code context} is {@code null}.
   */
  public static Scope getSpanScope(ImmutableContext context) {
    // A null context throws NullPointerException. A context with no scope yields DEFAULT, never
    // null.
    Scope scope = SPAN_KEY.get(Checks.checkNotNull(context, "context"));
    return scope == null ? ScopeConstants.DEFAULT : scope;
  }

  /**
   * Returns an {@code ImmutableContext} backed by {@code context} that explicitly sets the associated
   * {@code scope} to the given value.
   *
   * @param context the {@code ImmutableContext} to augment with an {param scope}.
   * @param scope the desired, new associated value.
   * @return the new {@code ImmutableContext} with the given {@code scope}
   * @throws NullPointerException if {@code context} is {@code null}.
   */
  public static ImmutableContext withSpanScope(ImmutableContext context, Scope scope) {
    // Only the context is null-checked. The scope is stored as given.
    return Checks.checkNotNull(context, "context").with(SPAN_KEY, scope);
  }
}
