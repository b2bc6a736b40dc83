/*
 * Builds a Filter from an o.a_2 key and a watchFile flag.
 */
package filter;

public interface FilterFactory<R> {
    Filter<R> create(o.a_2 key, boolean watchFile);
}
