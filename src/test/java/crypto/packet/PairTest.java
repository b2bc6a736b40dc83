/*
 * Checks Pair's equals and hashCode as a HashMap key: equal parts give equal pairs, order matters,
 * and a null part compares equal.
 */
package crypto.packet;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class PairTest {
    @Test
    public void pairsAsMapKeys() {
        Map<Pair<String, Integer>, String> map = new HashMap<>();
        map.put(new Pair<>("a", 1), "x");
        assertEquals("x", map.get(new Pair<>("a", 1)));
        assertNotEquals(new Pair<Object, Object>("a", "b"), new Pair<Object, Object>("b", "a"));
        assertEquals(new Pair<>(null, 2), new Pair<>(null, 2));
    }
}
