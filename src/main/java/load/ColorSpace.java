package load;

/**
 * Color spaces for decoded pixels.
 */
public enum ColorSpace {
  /** sRGB color space. */
  SRGB,
  /** Display P3 color space. */
  DISPLAY_P3,
}
