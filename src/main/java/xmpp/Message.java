/*
 * Represents one chat message tied to its session, with a random UUID, body, counterpart, type,
 * encryption mode, status and file details. The counterpart starts as the session's JID and can be
 * replaced, and getContact resolves it through the account's roster. File messages use the
 * relative path, the remote URL in FileParams and a Transferable.
 */
package xmpp;

import java.net.URL;
import java.util.UUID;

import address.JidParts;
import jid.Jid;

/** A chat message; a file message (type 2) carries its file's URL and local path. */
public class Message {
    public static final int TYPE_TEXT = 0;
    public static final int ENCRYPTION_NONE = 0;

    /** The file's remote location. */
    public static class FileParams {
        public URL url;
    }

    private final String uuid;
    private final Session conversation;
    private final String body;
    private Jid counterpart;
    private int type = TYPE_TEXT;
    private int encryption = ENCRYPTION_NONE;
    private String relativeFilePath;
    /**
     * Created once and changed in place: callers set its url directly instead of replacing the
     * object.
     */
    private final FileParams fileParams = new FileParams();
    private Transferable transferable;
    /** 0 received; 2 sent. */
    private int status;

    public Message(Session conversation, String body) {
        // Every message built here gets a fresh random id.
        this.uuid = UUID.randomUUID().toString();
        this.conversation = conversation;
        this.body = body;
        // The counterpart defaults to the chat's JID until setCounterpart replaces it.
        this.counterpart = conversation.getJid();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUuid() {
        return uuid;
    }

    public Session getConversation() {
        return conversation;
    }

    public String getBody() {
        return body;
    }

    /** The roster contact of the counterpart. */
    public Contact getContact() {
        // Roster.getContact looks up the bare JID and creates and adds a contact when there is
        // none, so this never returns null but can grow the roster.
        return conversation.getAccount().getRoster().getContact(counterpart);
    }

    public Jid getCounterpart() {
        return counterpart;
    }

    public void setCounterpart(Jid counterpart) {
        this.counterpart = counterpart;
    }

    /** The counterpart's bare address and resource. */
    public JidParts getJidParts() {
        // Built anew on each call from the current counterpart.
        return new JidParts(counterpart);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getEncryption() {
        return encryption;
    }

    public void setEncryption(int encryption) {
        this.encryption = encryption;
    }

    public String getRelativeFilePath() {
        return relativeFilePath;
    }

    public void setRelativeFilePath(String relativeFilePath) {
        this.relativeFilePath = relativeFilePath;
    }

    public FileParams getFileParams() {
        return fileParams;
    }

    public Transferable getTransferable() {
        return transferable;
    }

    public void setTransferable(Transferable transferable) {
        this.transferable = transferable;
    }
}
