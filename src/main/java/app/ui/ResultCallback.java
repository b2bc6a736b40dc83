/*
 * Callback for a result and for a status code paired with its event.
 */
package app.ui;

public interface ResultCallback<T> {
    void onResult(T event);
    void onStatus(int status, T event);
}
