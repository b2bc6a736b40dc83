package xmpp;

/** Names one avatar image (by its hash) for the file backend's loaders. */
public final class AvatarKey {
    public final String hash;

    public AvatarKey(String hash) {
        this.hash = hash;
    }
}
