package xmpp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A group chat's room settings and members, as the server reports them. */
public class MucOptions {
    private volatile String name;
    private final List<Conversation.Participant> users = new CopyOnWriteArrayList<>();

    public List<Conversation.Participant> getUsers() {
        return users;
    }

    /** The room name the server gave, or null. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
