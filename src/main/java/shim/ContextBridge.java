package shim;

import java.util.logging.Level;
import java.util.logging.Logger;

import common.ServiceProviders;
import trace.Context2;
import trace.ContextProvider;
import trace.Scope;

/**
 * Gives access to the current {@link Context2} and its {@link Scope}.
 */
public class ContextBridge {

  private static final Logger LOGGER = Logger.getLogger(ContextBridge.class.getName());

  /**
   * Only static methods, so no instances.
   */
  private ContextBridge() {}

  /** Static field contains the registered context provider implementation. */
  private static final ContextProvider IMPLEMENTATION =
      loadImplementation(ContextProvider.class.getClassLoader());

  public static Context2 current() {
    return IMPLEMENTATION.current();
  }

  public static Scope getScope(Context2 context) {
    return IMPLEMENTATION.getScope(context);
  }

  /**
   * Looks up the OpenTelemetry manager through the class loader that loaded ContextProvider. Only
   * ClassNotFoundException falls back to DefaultContextManager. That fallback is logged at FINE.
   */
  private static ContextProvider loadImplementation(ClassLoader serviceProviderClassLoader) {
    try {
      // Passing true runs the found class's static initializers during lookup.
      return ServiceProviders.createInstance(
          Class.forName(
              "io.opentelemetry.opencensusshim.OpenTelemetryContextManager",
              true,
              serviceProviderClassLoader),
          ContextProvider.class);
    } catch (ClassNotFoundException e) {
      LOGGER.log(
          Level.FINE,
          "Couldn't load full implementation for OpenTelemetry context manager, now loading original implementation.",
          e);
    }
    return new DefaultContextManager();
  }

  public static Context2 withScope(Context2 context, Scope scope) {
    return IMPLEMENTATION.withScope(context, scope);
  }
}
