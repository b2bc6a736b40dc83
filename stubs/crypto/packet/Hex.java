package crypto.packet;

/**
 * Replacement for the protocol library's hex helper under this package's name; hands on to the
 * served Axolotl library's Hex.
 */
public class Hex {
    public static String toHex(byte[] bytes) {
        return org.whispersystems.libaxolotl.util.Hex.toStringCondensed(bytes);
    }
}
