package shim;

import java.util.logging.Level;
import java.util.logging.Logger;

import io.opencensus.internal.Provider;
import io.opencensus.trace.ContextHandle;
import io.opencensus.trace.ContextManager;
import io.opencensus.trace.Span;

/**
 * Gives access to the current {@link ContextHandle} and its {@link Span}.
 */
public class ContextBridge {

  private static final Logger LOGGER = Logger.getLogger(ContextBridge.class.getName());

  /**
   * Only static methods, so no instances.
   */
  private ContextBridge() {}

  /** Static field contains the registered context provider implementation. */
  private static final ContextManager IMPLEMENTATION =
      loadImplementation(ContextManager.class.getClassLoader());

  public static ContextHandle current() {
    return IMPLEMENTATION.currentContext();
  }

  public static Span getScope(ContextHandle context) {
    return IMPLEMENTATION.getValue(context);
  }

  /**
   * Looks up the OpenTelemetry manager through the class loader that loaded ContextManager. Only
   * ClassNotFoundException falls back to DefaultContextManager. That fallback is logged at FINE.
   */
  private static ContextManager loadImplementation(ClassLoader serviceProviderClassLoader) {
    try {
      // Passing true runs the found class's static initializers during lookup.
      return Provider.createInstance(
          Class.forName(
              "io.opentelemetry.opencensusshim.OpenTelemetryContextManager",
              true,
              serviceProviderClassLoader),
          ContextManager.class);
    } catch (ClassNotFoundException e) {
      LOGGER.log(
          Level.FINE,
          "Couldn't load full implementation for OpenTelemetry context manager, now loading original implementation.",
          e);
    }
    return new DefaultContextManager();
  }

  public static ContextHandle withScope(ContextHandle context, Span scope) {
    return IMPLEMENTATION.withValue(context, scope);
  }
}
