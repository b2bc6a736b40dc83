package xmpp;

import java.util.List;

import jid.Jid;

/** The group state of a chat: the room options, the participants, its activity and its transfer. */
public class Conversation {
    /** A member of the chat; its contact is null when the member is not in the roster. */
    public static class Participant {
        private final Jid jid;
        private final String name;
        private final Contact contact;

        public Participant(Jid jid, String name, Contact contact) {
            this.jid = jid;
            this.name = name;
            this.contact = contact;
        }

        public Jid getJid() {
            return jid;
        }

        public String getName() {
            return name;
        }

        public Contact getContact() {
            return contact;
        }
    }

    private final Session chat;
    private final MucOptions mucOptions = new MucOptions();
    private volatile boolean active;
    private volatile Transferable transfer;

    public Conversation(Session chat) {
        this.chat = chat;
    }

    public Session getChat() {
        return chat;
    }

    /** The chat's mode, as Session.getMode gives it. */
    public int getType() {
        return chat.getMode();
    }

    public MucOptions getMucOptions() {
        return mucOptions;
    }

    public List<Participant> getUsers() {
        return mucOptions.getUsers();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Leaves the chat: it is no longer active and has no participants. */
    public void release() {
        active = false;
        mucOptions.getUsers().clear();
    }

    public Transferable getTransfer() {
        return transfer;
    }

    public void setTransfer(Transferable transfer) {
        this.transfer = transfer;
    }
}
