package load;

/** Stand-in for the image library's encode strategy (renamed library piece): what a ResourceEncoder writes. */
public enum EncodeStrategy {
  SOURCE, TRANSFORMED, NONE
}
