package K;

/** Stand-in for the image library's null check (obfuscated library piece). */
public final class j_2 {
  private j_2() {}

  public static <T> T d(T arg) {
    if (arg == null) {
      throw new NullPointerException("Argument must not be null");
    }
    return arg;
  }
}
