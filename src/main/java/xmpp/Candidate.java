package xmpp;

/** A transport candidate of a Jingle session: where the peer can be reached. */
public final class Candidate {
    public final String host;
    public final int port;
    public final int priority;

    public Candidate(String host, int port, int priority) {
        this.host = host;
        this.port = port;
        this.priority = priority;
    }
}
