package propagation;

import io.opencensus.internal.Utils;
import io.opencensus.trace.SpanContext;

/**
 * Injects {@link SpanContext} into carriers as text.
 *
 */
public abstract class TextMapPropagator {

  /**
   * Shared no-op instance. It holds no state, so one copy can serve every caller.
   */
  private static final NoopTextMapPropagator NOOP_PROPAGATOR = new NoopTextMapPropagator();

  /**
   * Injects the trace context into a carrier.
   *
   * @param <C> carrier.
   * @param spanContext span context to read from.
   * @param carrier the carrier of the textmap.
   * @param setter invoked for each propagated key-value pair.
   */
  public abstract <C> void inject(SpanContext spanContext, C carrier, Setter<C> setter);

  /**
   * Writes nothing to the carrier but still rejects null arguments, so a bad call fails here just
   * as it would with a propagator that injects.
   */
  private static final class NoopTextMapPropagator extends TextMapPropagator {

    @Override
    public <C> void inject(SpanContext spanContext, C carrier, Setter<C> setter) {
      // Null checks run even though nothing is injected, so a null argument never passes silently.
      Utils.checkNotNull(spanContext, "spanContext");
      Utils.checkNotNull(carrier, "carrier");
      Utils.checkNotNull(setter, "setter");
    }
  }

  /**
   * A setter is used to set a key-value to a textmap carrier.
   *
   * @param <C> textmap carrier.
   */
  public abstract static class Setter<C> {

    /**
     * Invoked for each propagated key-value pair.
     *
     * @param carrier mutable carrier of propagated key/values.
     * @param key the key of the key-value pair.
     * @param value the value of the key-value pair.
     */
    public abstract void put(C carrier, String key, String value);
  }
}
