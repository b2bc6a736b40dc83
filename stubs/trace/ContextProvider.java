package trace;

/** Stand-in for the tracing library's context manager interface (renamed library piece). */
public interface ContextProvider {
  Context2 current();

  Context2 withScope(Context2 context, Scope scope);

  Scope getScope(Context2 context);
}
