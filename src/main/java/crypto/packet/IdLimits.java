/*
 * Holds the largest value that fits in 24 bits: (1 << 24) - 1 = 16777215.
 */
package crypto.packet;

public class IdLimits {
    public static int maxId = (1 << 24) - 1;
}
