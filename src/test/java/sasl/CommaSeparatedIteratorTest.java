/*
 * Feeds the bytes of "a, b ,c" to CommaSeparatedIterator and checks that it yields three parts
 * with the surrounding spaces removed, then throws NoSuchElementException once it is exhausted.
 */
package sasl;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import org.junit.Test;

public class CommaSeparatedIteratorTest {
    @Test
    public void givesEveryPartTrimmed() {
        CommaSeparatedIterator it = new CommaSeparatedIterator("a, b ,c".getBytes());
        List<String> parts = new ArrayList<>();
        while (it.hasNext()) parts.add(it.next());
        assertEquals(List.of("a", "b", "c"), parts);
        assertThrows(NoSuchElementException.class, it::next);
    }
}
