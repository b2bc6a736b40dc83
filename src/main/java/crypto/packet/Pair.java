package crypto.packet;

/**
 * Immutable holder; equality and hash come from both elements, each of which may be null.
 */
public class Pair<T1, T2> {
    private final T1 first;
    private final T2 second;

    /**
     * Creates a new instance of Pair
     * @param first First element in pair
     * @param second Second element in pair
     */
    public Pair(T1 first, T2 second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Tests the equality of two objects possibly null
     */
    private boolean nullSafeEquals(Object o1, Object o2) {

        if (o1 == null && o2 == null)
            return true;
        else if (o1 != null && o2 != null)
            return o1.equals(o2);
        else
            return false;
    }

    /**
     * Returns the first component of this pair
     * @return the first component of this pair
     */
    public T1 getFirst() {
        return first;
    }

    /**
     * Returns the second component of this pair
     * @return the second component of this pair
     */
    public T2 getSecond() {
        return second;
    }

    /**
     * Verifies the equality of two pairs
     * @return true if two pairs are considered equal
     */
    public boolean equals(Object o) {
        // Raw type check, so pairs with different type arguments but equal elements compare equal.
        if (o instanceof Pair) {
            Pair op = (Pair)o;
            return nullSafeEquals(op.getFirst(), getFirst()) &&
                    nullSafeEquals(op.getSecond(), getSecond());
        } else
            return false;
    }

    /**
     * Returns a hash code for the pair that is produced by XOR-ing the hash code
     * of first and second element
     * @return a hash code for the pair that is produced by XOR-ing the hash code
     * of first and second element
     */
    public int hashCode() {
        // XOR makes (a, b) and (b, a) hash alike, and equal elements hash to 0; equals still tells
        // swapped pairs apart.
        return (getFirst() == null ? 0 : getFirst().hashCode()) ^ (getSecond() == null ? 0 : getSecond().hashCode());
    }
}
