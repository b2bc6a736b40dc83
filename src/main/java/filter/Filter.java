/*
 * Decides whether a resource matches, given options typed by an empty marker interface.
 */
package filter;

public interface Filter<R> {
    boolean matches(R resource, Options options);

    public interface Options {
    }
}
