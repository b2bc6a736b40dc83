package trace;

/** Stand-in for the tracing library's "no span" scope (renamed library piece). */
public final class ScopeConstants {
  private ScopeConstants() {}

  public static final Scope DEFAULT = new Scope() {};
}
