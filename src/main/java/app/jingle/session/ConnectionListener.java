/*
 * A callback pair reporting whether a transport connection succeeded or failed.
 */
package app.jingle.session;

public interface ConnectionListener {

    void onSuccess();

    void onFailure();
}
