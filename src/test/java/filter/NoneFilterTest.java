/*
 * Checks that the factory is one shared instance whatever its type argument, and that it returns
 * the same filter whatever the arguments.
 */
package filter;

import static org.junit.Assert.*;

import org.junit.Test;

public class NoneFilterTest {
    @Test
    public void factoryGivesSharedFilterThatRejectsAll() {
        FilterFactory<String> factory = NoneFilter.getFactory();
        assertSame(factory, NoneFilter.<Integer>getFactory());
        Filter<String> a = factory.create(new o.a_2(), true);
        Filter<String> b = factory.create(null, false);
        assertSame(a, b);
        // The shared filter matches nothing.
        assertFalse(a.matches("anything", null));
    }
}
