/*
 * Static helpers that join byte arrays, cut leading pieces off an array, and read the high four
 * bits of a byte.
 */
package crypto.packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;

import org.whispersystems.libaxolotl.util.Hex;

public class ByteUtils {

    /**
     * Parts are appended in argument order; no arguments gives an empty array. The in-memory
     * stream does not throw IOException, so that branch becomes AssertionError.
     */
    public static byte[] concat(byte[]... parts) {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] p : parts) out.write(p);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The mask stops sign extension: byte 0xA7 (-89) gives 0xA7 >> 4 = 10, while -89 >> 4 would
     * give -6.
     */
    public static int highNibble(byte b) {
        return ((b & 0xff) >> 4);
    }

    /**
     * Leaves bounds checks to System.arraycopy, which throws IndexOutOfBoundsException when in has
     * fewer than a+b bytes; bytes after a+b are ignored.
     */
    public static byte[][] split2(byte[] in, int a, int b) {
        byte[][] parts = new byte[2][];
        parts[0] = new byte[a];
        System.arraycopy(in, 0, parts[0], 0, a);
        parts[1] = new byte[b];
        System.arraycopy(in, a, parts[1], 0, b);
        return parts;
    }

    public static byte[][] split3(byte[] in, int a, int b, int c) {
        // Longer input is allowed, and trailing bytes are dropped. The ParseException leaves
        // through sneakyThrow, so callers do not see it in the signature.
        if (in == null || a < 0 || b < 0 || c < 0 || in.length < a + b + c) {
            throw sneakyThrow(new ParseException("Input too small: " + (in == null ? null : Hex.toStringCondensed(in)), 0));
        }
        byte[][] parts = new byte[3][];
        parts[0] = new byte[a];
        System.arraycopy(in, 0, parts[0], 0, a);
        parts[1] = new byte[b];
        System.arraycopy(in, a, parts[1], 0, b);
        parts[2] = new byte[c];
        System.arraycopy(in, a + b, parts[2], 0, c);
        return parts;
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure, the cast to T is not checked at run time, so the original throwable
        // propagates unchanged.
        throw (T) thrown;
    }
}
