package K;

/** Stand-in for the image library's hash helper (obfuscated library piece). */
public final class k_2 {
  private k_2() {}

  public static int n(Object object, int accumulator) {
    return accumulator * 31 + (object == null ? 0 : object.hashCode());
  }
}
