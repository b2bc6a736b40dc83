/*
 * A callback told when a Jingle session opens or closes, with that session.
 */
package app.jingle.session;

public interface SessionStateListener {

    void onStateChanged(boolean open, JingleSession session);
}
