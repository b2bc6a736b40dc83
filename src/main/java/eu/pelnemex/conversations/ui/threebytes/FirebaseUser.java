package eu.pelnemex.conversations.ui.threebytes;

/**
 * A user record of the Firebase users lists (&lt;list path&gt;/&lt;push key&gt;), read with
 * DataSnapshot.getValue(FirebaseUser.class).
 */
public class FirebaseUser {
    /** XMPP local part: the 2-character app prefix, then the user id. */
    public String id;
    public String name;
    /** Profile picture URL; may be null. */
    public String url;
    /** Facebook id; may be null or empty. */
    public String fbId;
    /** Country code in the new and trending lists, location or filter code in the nearby lists. */
    public String ge;

}
