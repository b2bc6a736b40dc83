package eu.pelnemex.conversations.firebase.model;

/** A profile record of the profile database (profileids/&lt;id&gt;), read with DataSnapshot.getValue. */
public class FirebaseUserProfile {
    /** Display name. */
    public String nm;
    /** XMPP local part of the user. */
    public String id;
    /** Facebook id; may be null. */
    public String fb;
}
