/*
 * Keeps everything in one SQLite database named history at version 1, reached through one shared
 * helper per application context. Friend rows are written by update first and insert only when no
 * row changed, and are read back as Contacts whose first group carries the request status name and
 * color. Lookups by user id go through the MATCH pattern. Accounts pack their option flags into
 * one integer column, and sessions live in conversations keyed by uuid. Messages are read per
 * session by account JID and bare counterpart JID, and their read flag feeds the unread count.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;
import xmpp.Account;
import xmpp.Contact;
import xmpp.Group;
import xmpp.Message;
import xmpp.Session;

/**
 * The app's SQLite store: accounts, conversations and messages, the friend list with its request
 * status ("0" sent, "1" received, "2" blocked, "3" friend) in invitedUsers, and the synced roster.
 */
public class DatabaseBackend extends SQLiteOpenHelper {

    /**
     * The shared helper, replaced by getInstance when the application context differs.
     */
    private static DatabaseBackend instance;
    /** Matches a row by its full JID, or by the id in a localpart made of a two-letter app prefix and the id. */
    private static final String[] STATUS_NAMES = {"Request sent", "Request received", "Blocked"};
    private static final int[] STATUS_COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935};
    /**
     * ?1 is the id. The LIKE arm skips exactly two characters (each _ matches one), then needs the
     * id, an @ and anything after it. Example: id 123 matches user_id 123 itself and ab123@host,
     * but not abc123@host or 123@host. Reusing ?1 lets one argument serve both arms, and the
     * parentheses keep appended AND or OR clauses from splitting them.
     */
    private static final String MATCH = "(user_id = ?1 OR user_id LIKE '__' || ?1 || '@%')";

    private final Context context;

    private DatabaseBackend(Context context) {
        super(context, "history", null, 1);
        this.context = context;
    }

    /** One instance per application; a new application (a test's) gets a fresh one. */
    public static synchronized DatabaseBackend getInstance(Context context) {
        // Compared by identity: a different application context gets a new helper, and the
        // previous one is dropped.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DatabaseBackend(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary keys make the REPLACE and IGNORE inserts below act per JID, uuid or user_id.
        db.execSQL("CREATE TABLE accounts (jid TEXT PRIMARY KEY, password TEXT, options INTEGER)");
        db.execSQL("CREATE TABLE conversations (uuid TEXT PRIMARY KEY, account TEXT, jid TEXT, mode INTEGER, active INTEGER, rejects_calls INTEGER)");
        db.execSQL("CREATE TABLE messages (uuid TEXT PRIMARY KEY, account TEXT, counterpart TEXT, body TEXT, time INTEGER, status INTEGER, read INTEGER)");
        db.execSQL("CREATE TABLE invitedUsers (user_id TEXT PRIMARY KEY, display_name TEXT, updated_flag TEXT, fb_id TEXT, picture TEXT)");
        db.execSQL("CREATE TABLE roster (user_id TEXT PRIMARY KEY, display_name TEXT, updated_flag TEXT, is_qb_user TEXT, fb_id TEXT)");
        db.execSQL("CREATE TABLE referrers (user_id TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The service runs in the background once an account is stored. */
    public boolean shouldStartService() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "accounts") > 0;
    }

    // Friend list and requests (invitedUsers).

    public void saveContact(String name, String jid, String status, String fbId, String picture) {
        ContentValues values = new ContentValues();
        values.put("user_id", jid);
        values.put("display_name", name);
        values.put("updated_flag", status);
        values.put("fb_id", fbId);
        // A picture is set only when it is non-empty, so an update keeps the stored picture and an
        // insert leaves it null.
        if (picture != null && !picture.isEmpty()) {
            values.put("picture", picture);
        }
        // The update goes first, by exact JID. Only when no row changed is a new row inserted, so
        // saving the same JID twice leaves one row.
        if (getWritableDatabase().update("invitedUsers", values, "user_id = ?", new String[]{jid}) == 0) {
            getWritableDatabase().insert("invitedUsers", null, values);
        }
    }

    /** Stores the friend status of the contact, inserting it when it is not stored yet. */
    public void updateFriendStatus(Contact contact, String status) {
        // The row is keyed by the bare JID, so different resources of one user share a single row.
        saveContact(contact.getDisplayName(), contact.getJid().toBareJid().toString(), status, contact.getFacebookId(), contact.getProfilePhoto());
    }

    /** Sent and received requests, with the blocked ones when asked; the first group names the status. */
    public List<Contact> getFriendRequests(boolean includeBlocked) {
        List<Contact> requests = new ArrayList<>();
        List<Account> accounts = getAccounts();
        // Every Contact built here belongs to the first stored account, or to null when there is
        // none.
        Account account = accounts.isEmpty() ? null : accounts.get(0);
        // With includeBlocked false the set is ('0','1','1'), the same as sent and received only;
        // true adds '2'. Friends ('3') never appear. Rows are sorted by display name.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT user_id, display_name, updated_flag FROM invitedUsers WHERE updated_flag IN ('0', '1', ?) ORDER BY display_name",
                new String[]{includeBlocked ? "2" : "1"})) {
            while (c.moveToNext()) {
                // Rows whose JID does not parse are skipped.
                try {
                    Contact contact = new Contact(account, Jid.fromString(c.getString(0)));
                    contact.setDisplayName(c.getString(1));
                    int status = Integer.parseInt(c.getString(2));
                    // The status indexes both arrays. For example '1' gives "Request received"
                    // with the second color.
                    contact.getGroups().add(new Group(STATUS_NAMES[status], STATUS_COLORS[status]));
                    requests.add(contact);
                } catch (InvalidJidException ignored) {
                }
            }
        }
        return requests;
    }

    public List<Contact> getPendingFriendRequests() {
        return getFriendRequests(false);
    }

    public boolean hasContact(String id) {
        // True when any row matches the id, by JID or by prefixed local part, whatever its status.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "invitedUsers", MATCH, new String[]{id}) > 0;
    }

    public boolean hasContactWithStatus(String id, String status) {
        // ?2 is the status, compared exactly as text.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "invitedUsers", MATCH + " AND updated_flag = ?2", new String[]{id, status}) > 0;
    }

    public boolean isBlocked(String id) {
        return hasContactWithStatus(id, "2");
    }

    public String getContactName(String id) {
        // When several rows match, the first row the cursor returns gives the name. Null is
        // returned when none match.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT display_name FROM invitedUsers WHERE " + MATCH, new String[]{id})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public void updateProfilePicture(String jid, String url) {
        ContentValues values = new ContentValues();
        values.put("picture", url);
        // This matches the exact JID only, unlike the MATCH lookups. Nothing is created for an
        // unknown JID.
        getWritableDatabase().update("invitedUsers", values, "user_id = ?", new String[]{jid});
    }

    /** Deletes the friend entry matched by JID, by id or by display name. */
    public void removeContact(String key) {
        // The key is also compared with display_name, so one call can delete several rows, for
        // example every friend with that name.
        getWritableDatabase().delete("invitedUsers", MATCH + " OR display_name = ?1", new String[]{key});
    }

    /** Deletes the stored messages exchanged with the contact matched by JID or id. */
    public void removeMessages(String key) {
        // MATCH with the column renamed to counterpart, so the same id forms select messages.
        getWritableDatabase().delete("messages", MATCH.replace("user_id", "counterpart"), new String[]{key});
    }

    // Synced roster.

    public void addRosterEntry(String displayName, String userId, String flag, String fbId, String isQbUser) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("display_name", displayName);
        values.put("updated_flag", flag);
        // A null flag is stored as "0".
        values.put("is_qb_user", isQbUser == null ? "0" : isQbUser);
        values.put("fb_id", fbId);
        // REPLACE on user_id: adding the same user again overwrites the whole row.
        getWritableDatabase().insertWithOnConflict("roster", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateRosterFlag(String userId, String flag) {
        ContentValues values = new ContentValues();
        values.put("updated_flag", flag);
        getWritableDatabase().update("roster", values, "user_id = ?", new String[]{userId});
    }

    public void deleteRosterEntry(String userId) {
        getWritableDatabase().delete("roster", "user_id = ?", new String[]{userId});
    }

    public int getRosterHash() {
        int hash = 1;
        // Sorting by user_id makes the same rows give the same hash whatever their storage order.
        // fb_id is not part of the hash.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT user_id, display_name, updated_flag, is_qb_user FROM roster ORDER BY user_id", null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < 4; i++) {
                    // String.valueOf turns a null column into the text "null", and int overflow
                    // wraps around. An empty roster returns 1.
                    hash = 31 * hash + String.valueOf(c.getString(i)).hashCode();
                }
            }
        }
        return hash;
    }

    /** Marks the referrer as used; true once it is recorded. */
    public boolean consumeReferrer(String referrerJid) {
        ContentValues values = new ContentValues();
        values.put("user_id", referrerJid);
        // IGNORE keeps the first row for a JID, so a repeated call neither fails nor adds a row.
        getWritableDatabase().insertWithOnConflict("referrers", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // The count runs after the insert, so the result is true whether this call or an earlier
        // one stored the JID.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "referrers", "user_id = ?", new String[]{referrerJid}) > 0;
    }

    // Accounts and messages.

    public List<Account> getAccounts() {
        List<Account> accounts = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT jid, password, options FROM accounts", null)) {
            while (c.moveToNext()) {
                try {
                    Account account = new Account(Jid.fromString(c.getString(0)), c.getString(1));
                    for (int i = 0; i < 31; i++) {
                        // Bit i of options sets option i for i from 0 to 30. For example, options
                        // 5 turns on options 0 and 2.
                        account.setOption(i, (c.getInt(2) & (1 << i)) != 0);
                    }
                    accounts.add(account);
                } catch (InvalidJidException ignored) {
                }
            }
        }
        return accounts;
    }

    public void createAccount(Account account) {
        // A plain insert: a JID that is already stored makes the insert fail rather than replace
        // the row.
        getWritableDatabase().insert("accounts", null, accountValues(account));
    }

    public void updateAccount(Account account) {
        getWritableDatabase().update("accounts", accountValues(account), "jid = ?", new String[]{account.getJid().toString()});
    }

    public void deleteAccount(Account account) {
        getWritableDatabase().delete("accounts", "jid = ?", new String[]{account.getJid().toString()});
    }

    private static ContentValues accountValues(Account account) {
        ContentValues values = new ContentValues();
        int options = 0;
        for (int i = 0; i < 31; i++) {
            // Packs the 31 options into one int, bit i for option i. Bit 31, the sign bit, is
            // never set.
            options |= account.isOptionSet(i) ? 1 << i : 0;
        }
        values.put("jid", account.getJid().toString());
        values.put("password", account.getPassword());
        values.put("options", options);
        return values;
    }

    public Session findSession(Account account, Jid jid) {
        // The row is looked up by account and bare JID, so every resource of the peer finds the
        // same session.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT uuid, mode, active, rejects_calls FROM conversations WHERE account = ? AND jid = ?",
                new String[]{account.getJid().toString(), jid.toBareJid().toString()})) {
            if (!c.moveToFirst()) {
                return null;
            }
            Session session = new Session(c.getString(0), account, jid.toBareJid(), c.getInt(1));
            session.setStatus(c.getInt(2));
            session.setRejectsCalls(c.getInt(3) == 1);
            return session;
        }
    }

    /** The account's sessions that are still open (not archived). */
    public List<Session> getActiveSessions(Account account) {
        List<Session> sessions = new ArrayList<>();
        // active is compared as text with STATUS_AVAILABLE, which updateConversation writes for an
        // active session.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT jid FROM conversations WHERE account = ? AND active = ?",
                new String[]{account.getJid().toString(), String.valueOf(Session.STATUS_AVAILABLE)})) {
            while (c.moveToNext()) {
                try {
                    // Each row is loaded again through findSession, costing one extra query per
                    // session.
                    sessions.add(findSession(account, Jid.fromString(c.getString(0))));
                } catch (InvalidJidException ignored) {
                }
            }
        }
        return sessions;
    }

    public void updateConversation(Session session) {
        ContentValues values = new ContentValues();
        values.put("uuid", session.getUuid());
        values.put("account", session.getAccount().getJid().toString());
        values.put("jid", session.getJid().toBareJid().toString());
        values.put("mode", session.getMode());
        // Inactive sessions store 0, which getActiveSessions skips.
        values.put("active", session.isActive() ? Session.STATUS_AVAILABLE : 0);
        values.put("rejects_calls", session.rejectsCalls() ? 1 : 0);
        // REPLACE on uuid overwrites this session's whole row.
        getWritableDatabase().insertWithOnConflict("conversations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Stores the message as read, with the status when one is given. */
    public void writeMessage(Message message, Integer status) {
        ContentValues values = new ContentValues();
        values.put("uuid", message.getUuid());
        values.put("account", message.getConversation().getAccount().getJid().toString());
        values.put("counterpart", message.getCounterpart().toBareJid().toString());
        values.put("body", message.getBody());
        // Written messages count as read, so they never add to getUnreadCount.
        values.put("read", 1);
        if (status != null) {
            values.put("status", status);
        }
        // On a rewrite the update by uuid succeeds and time is left alone. Only an insert sets
        // time, so a message keeps its first storage time and its place in getMessages order.
        if (getWritableDatabase().update("messages", values, "uuid = ?", new String[]{message.getUuid()}) == 0) {
            values.put("time", System.currentTimeMillis());
            getWritableDatabase().insert("messages", null, values);
        }
    }

    /** Stores a received message as unread. */
    public void addMessage(Account account, Jid counterpart, String body) {
        ContentValues values = new ContentValues();
        values.put("uuid", UUID.randomUUID().toString());
        values.put("account", account.getJid().toString());
        values.put("counterpart", counterpart.toString());
        values.put("body", body);
        values.put("time", System.currentTimeMillis());
        // Status 0 marks a received message, and read 0 counts it as unread.
        values.put("status", 0);
        values.put("read", 0);
        getWritableDatabase().insert("messages", null, values);
    }

    /** The session's stored messages, oldest first, each with its stored status (0 received). */
    public List<Message> getMessages(Session session) {
        List<Message> messages = new ArrayList<>();
        // Only rows whose counterpart equals the bare JID text are returned, ordered by stored
        // time.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT body, status FROM messages WHERE account = ? AND counterpart = ? ORDER BY time",
                new String[]{session.getAccount().getJid().toString(), session.getJid().toBareJid().toString()})) {
            while (c.moveToNext()) {
                Message message = new Message(session, c.getString(0));
                message.setStatus(c.getInt(1));
                messages.add(message);
            }
        }
        return messages;
    }

    /** Marks the session's unread messages read. */
    public void markMessagesRead(Session session) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        // Only unread rows are touched.
        getWritableDatabase().update("messages", values, "account = ? AND counterpart = ? AND read = 0",
                new String[]{session.getAccount().getJid().toString(), session.getJid().toBareJid().toString()});
    }

    public int getUnreadCount() {
        // Counts unread messages across all accounts and sessions.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "messages", "read = 0");
    }
}
