package shim;

import io.grpc.Context;
import io.opencensus.internal.Utils;
import io.opencensus.trace.BlankSpan;
import io.opencensus.trace.Span;

/**
 * A provider for associating a value to a scoped Span Object.
 */
@Deprecated
public final class SpanScopes {

  /**
   * One key shared by getSpanScope and withSpanScope, so a scope set by one is found by the other.
   */
  private static final Context.Key<Span> SPAN_KEY =
      Context.key("opencensus-trace-span-key");

  /**
   * Returns the explicitly set Span in the provided {@code context} or {@link
   * BlankSpan#INSTANCE} if none is set.
   *
   * @param context the {@code Context} get the span from.
   * @return the {@code Span} to associate with the newly created {@code Span}.
   * @throws NullPointerException if {@code context} is {@code null}.
   */
  public static Span getSpanScope(Context context) {
    // A null context throws NullPointerException. A context with no span yields BlankSpan, never
    // null.
    Span scope = SPAN_KEY.get(Utils.checkNotNull(context, "context"));
    return scope == null ? BlankSpan.INSTANCE : scope;
  }

  /**
   * Returns a {@code Context} backed by {@code context} that explicitly sets the associated
   * {@code scope} to the given value.
   *
   * @param context the {@code Context} to augment with an {param scope}.
   * @param scope the desired, new associated value.
   * @return the new {@code Context} with the given {@code scope}
   * @throws NullPointerException if {@code context} is {@code null}.
   */
  public static Context withSpanScope(Context context, Span scope) {
    // Only the context is null-checked. The scope is stored as given.
    return Utils.checkNotNull(context, "context").withValue(SPAN_KEY, scope);
  }
}
