/*
 * Checks that ByteUtils.concat joins arrays in argument order and that split2 and split3 cut an
 * array into leading parts of the given lengths. An input shorter than the lengths' sum is
 * rejected with a ParseException.
 */
package crypto.packet;

import static org.junit.Assert.*;

import java.text.ParseException;
import org.junit.Test;

public class ByteUtilsTest {
    @Test
    public void concatAndSplitRoundTrip() {
        byte[] all = ByteUtils.concat(new byte[] {1, 2}, new byte[] {3}, new byte[] {4, 5, 6});
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, all);
        // The lengths 2 and 4 add up to the 6 bytes joined above, so nothing is left over.
        byte[][] two = ByteUtils.split2(all, 2, 4);
        assertArrayEquals(new byte[] {1, 2}, two[0]);
        assertArrayEquals(new byte[] {3, 4, 5, 6}, two[1]);
        byte[][] three = ByteUtils.split3(all, 1, 2, 3);
        assertArrayEquals(new byte[] {1}, three[0]);
        assertArrayEquals(new byte[] {2, 3}, three[1]);
        assertArrayEquals(new byte[] {4, 5, 6}, three[2]);
    }

    @Test
    public void split3RejectsShortInput() {
        // Three parts of one byte need 3 bytes but only 1 is given, and the message shows the
        // input in lower-case hex, so 0xab reads "ab".
        Exception e = assertThrows(Exception.class, () -> ByteUtils.split3(new byte[] {(byte) 0xab}, 1, 1, 1));
        assertTrue(e instanceof ParseException);
        assertEquals("Input too small: ab", e.getMessage());
    }
}
