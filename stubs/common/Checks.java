package common;

/** Stand-in for the tracing library's null check (renamed library piece). */
public final class Checks {
  private Checks() {}

  public static <T> T checkNotNull(T arg, Object message) {
    if (arg == null) {
      throw new NullPointerException(String.valueOf(message));
    }
    return arg;
  }
}
