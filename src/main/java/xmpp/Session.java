/*
 * Represents one chat of an account, either with a contact or in a room, and owns the Conversation
 * that holds its room options and participants. The display name comes from the room options in
 * multi mode and from the roster contact otherwise. It also keeps the availability status, the
 * call-rejection flag, the next-message counterpart and the reply target.
 */
package xmpp;

import java.util.UUID;

import jid.Jid;

/** A chat of an account with a contact (mode 0) or in a room (mode 1). */
public class Session {
    public static final int MODE_MULTI = 1;
    public static final int STATUS_AVAILABLE = 1;

    private final String uuid;
    private final Account account;
    private final Jid jid;
    private final int mode;
    private int status = STATUS_AVAILABLE;
    private boolean rejectsCalls;
    /**
     * Created together with the session, so getMucOptions always reaches this one Conversation.
     */
    private final Conversation conversation = new Conversation(this);
    private Jid nextCounterpart;
    private Message replyTarget;

    public Session(String uuid, Account account, Jid jid, int mode) {
        // A null uuid gets a fresh random one, so every session has an id.
        this.uuid = uuid == null ? UUID.randomUUID().toString() : uuid;
        this.account = account;
        this.jid = jid;
        this.mode = mode;
    }

    public String getUuid() {
        return uuid;
    }

    public Account getAccount() {
        return account;
    }

    public Jid getJid() {
        return jid;
    }

    /** The room name for a group chat, else the contact's name. */
    public String getName() {
        if (mode == MODE_MULTI) {
            final String name = getMucOptions().getName();
            // Falls back to the room JID's local part when the server gave no name.
            return name != null ? name : jid.getLocalpart();
        }
        // getContact goes through Roster.getContact, which adds the JID to the roster when it is
        // missing.
        return getContact().getDisplayName();
    }

    public int getMode() {
        return mode;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isActive() {
        // Any status other than STATUS_AVAILABLE counts as inactive.
        return status == STATUS_AVAILABLE;
    }

    public boolean rejectsCalls() {
        return rejectsCalls;
    }

    public void setRejectsCalls(boolean rejectsCalls) {
        this.rejectsCalls = rejectsCalls;
    }

    public Contact getContact() {
        return account.getRoster().getContact(jid);
    }

    public Conversation getConversation() {
        return conversation;
    }

    public MucOptions getMucOptions() {
        return conversation.getMucOptions();
    }

    /** Links the bookmark and this chat both ways. */
    public void bindConference(Conference conference) {
        // Points the bookmark at this chat's Conversation and at this session.
        conference.setConversation(conversation);
        conference.setSession(this);
    }

    public Jid getNextCounterpart() {
        return nextCounterpart;
    }

    /** The full JID the next message goes to; null means the bare JID. */
    public void setNextCounterpart(Jid nextCounterpart) {
        this.nextCounterpart = nextCounterpart;
    }

    public boolean hasReplyTarget() {
        return replyTarget != null;
    }

    public Message getReplyTarget() {
        return replyTarget;
    }

    public void setReplyTarget(Message replyTarget) {
        this.replyTarget = replyTarget;
    }
}
