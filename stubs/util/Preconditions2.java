package util;

/** Stand-in for the image library's argument checks (renamed library piece). */
public final class Preconditions2 {
  private Preconditions2() {}

  public static String checkNotEmpty(String string) {
    if (string == null || string.isEmpty()) {
      throw new IllegalArgumentException("Must not be null or empty");
    }
    return string;
  }

  public static <T> T checkNotNull(T arg) {
    if (arg == null) {
      throw new NullPointerException("Argument must not be null");
    }
    return arg;
  }
}
