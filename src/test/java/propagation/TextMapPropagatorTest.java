/*
 * Reads the private static NOOP_PROPAGATOR through reflection and checks two things: injecting
 * never calls the setter, and a null span context, carrier or setter each throws a
 * NullPointerException whose message names that argument.
 */
package propagation;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Test;
import io.opencensus.trace.SpanContext;

public class TextMapPropagatorTest {
  @Test
  public void noopRejectsNullArguments() throws Exception {
    Field field = TextMapPropagator.class.getDeclaredField("NOOP_PROPAGATOR");
    field.setAccessible(true);
    TextMapPropagator noop = (TextMapPropagator) field.get(null);
    SpanContext span = SpanContext.INVALID;
    TextMapPropagator.Setter<StringBuilder> setter = new TextMapPropagator.Setter<StringBuilder>() {
      @Override
      public void put(StringBuilder carrier, String key, String value) {
        carrier.append(key);
      }
    };
    StringBuilder carrier = new StringBuilder();
    noop.inject(span, carrier, setter);
    // The setter would append the key, so an empty carrier shows that put was never called.
    assertEquals("", carrier.toString());
    assertEquals("spanContext",
        assertThrows(NullPointerException.class, () -> noop.inject(null, carrier, setter)).getMessage());
    assertEquals("carrier",
        assertThrows(NullPointerException.class, () -> noop.inject(span, null, setter)).getMessage());
    assertEquals("setter",
        assertThrows(NullPointerException.class, () -> noop.inject(span, carrier, null)).getMessage());
  }
}
