/*
 * Shows the user's contact list and lets them open chats, join or create group rooms, and act on
 * incoming URIs and NFC tags, all through a bound XmppConnectionService. When the service binds,
 * onServiceBound fills the account names and handles any pending or launching intent. It then
 * starts syncRosterWithServer, which reconciles the local "roster" and "invitedUsers" tables with
 * the live roster and sets needsRefresh when the list must be rebuilt. refreshLists refilters the
 * shared contacts and conferences lists in place and notifies their adapters, which wrap those
 * same list objects. The search field exists only after onCreateOptionsMenu, so a query that
 * arrives earlier is parked in pendingSearchText. Context-menu actions read list positions that
 * ContactListFragment records when the menu opens.
 */
package eu.pelnemex.conversations.ui;

import handlers.UriHandler;
import app.ui.ResultCallback;
import app.ui.RemoveAccountDialog;

import adapters.AccountNameAdapter;
import adapters.ListEntryAdapter;

import xmpp.Account;
import xmpp.Conference;
import xmpp.Contact;
import xmpp.ListEntry;
import xmpp.Session;

import xmpp.AccountServices;
import xmpp.AccountStatusListener;

import jid.Jid;

import config.AppConstants;

import model.Response;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.bradarex.apprtc.CallService;
import org.bradarex.apprtc.Global;

public class StartConversationActivity extends XmppActivity
        implements XmppConnectionService.UpdateListener, AccountStatusListener {
    /**
     * Static, so the value outlives any one instance of this activity. Zero means no table scan
     * has completed in this process. syncRosterWithServer skips its scan while the stored value
     * equals the current roster hash.
     */
    public static int lastRosterHash = 0;
    /**
     * Index into conferences, written by ContactListFragment.onCreateContextMenu and read by the
     * conference context actions. It refers to the list as it was filtered when the menu opened.
     */
    public int selectedConferencePosition;
    /**
     * Index into contacts, set when a contact's context menu opens. It is read by
     * shareSelectedContact, confirmDeleteContact, openSelectedContact and
     * showSelectedContactDetails.
     */
    public int selectedContactPosition;
    private ViewPager viewPager;
    private ArrayAdapter<ListEntry> conferenceAdapter;
    private ArrayAdapter<ListEntry> contactAdapter;
    /**
     * Completions offered in the add-contact dialog's address field. Loaded in onServiceBound, so
     * it is null until the service has bound.
     */
    private List<String> knownAccounts;
    private List<String> knownAccountJids;
    private Menu optionsMenu;
    /**
     * Assigned only in onCreateOptionsMenu, which is why several callers check it for null before
     * reading the query.
     */
    private EditText searchEditText;
    private MenuItem searchMenuItem;
    /**
     * Holds a query that arrived before the options menu existed. onCreateOptionsMenu applies it
     * once and then clears it.
     */
    private String pendingSearchText;
    /**
     * The only page the pager adapter returns. The conference fragment below is configured in
     * onCreate but is never a pager page.
     */
    private ContactListFragment contactListFragment = new ContactListFragment();
    /**
     * contacts and conferences are the same objects the adapters display, so they are cleared and
     * refilled in place. Assigning new lists would leave the adapters showing stale rows.
     */
    private List<ListEntry> contacts = new ArrayList<>();
    private ContactListFragment conferenceListFragment = new ContactListFragment();
    private List<ListEntry> conferences = new ArrayList<>();
    /**
     * Entries for the account spinner in both dialogs. Each is either a local part or a full bare
     * address, depending on AppConstants.countryCode, and must match how the dialogs parse the
     * selection back into a Jid.
     */
    private List<String> accountNames = new ArrayList<>();
    private UriIntentHandler pendingUriAction = null;
    /**
     * Keeps the search view and the keyboard in step. Collapsing hides the keyboard and restores
     * the unfiltered lists; expanding focuses the field and shows the keyboard.
     */
    private MenuItem.OnActionExpandListener actionExpandListener = new MenuItem.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            // Clearing the text also fires searchTextWatcher, which refreshes with an empty query
            // before the explicit refresh with null below.
            searchEditText.setText("");
            refreshLists(null);
            return true;
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // Posted so that focus and the keyboard request run after the expand has been
            // processed, not while the action view is still being opened.
            searchEditText.post(new Runnable() {
                @Override
                public void run() {
                    searchEditText.requestFocus();
                    InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            return true;
        }
    };
    private boolean hideOffline = false;
    /**
     * Moves the pager to the chosen tab and rebuilds the options menu so its items match the
     * visible page.
     */
    private ActionBar.TabListener tabListener = new ActionBar.TabListener() {
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
            viewPager.setCurrentItem(tab.getPosition());
            refreshOptionsMenu();
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
        }
    };
    /**
     * Mirrors page swipes back to the action bar navigation, the reverse direction of tabListener,
     * so tabs and pages stay in step.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (getActionBar() != null) {
                getActionBar().setSelectedNavigationItem(position);
            }
            refreshOptionsMenu();
        }
    };
    /**
     * Refilters both lists on every edit of the search field, using the field's full current text.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            refreshLists(s.toString());
        }
    };
    /**
     * Despite its name, onCreate attaches it to the contact adapter. It opens the search view and
     * runs the chosen query, and does nothing until onCreateOptionsMenu has set searchMenuItem.
     */
    private ListEntryAdapter.SearchListener conferenceSearchListener = new ListEntryAdapter.SearchListener() {
        @Override
        public void onSearchSelected(String search) {

            if (searchMenuItem != null) {

                searchMenuItem.expandActionView();
                // Clearing and then appending leaves the cursor after the query. Each of these
                // edits also fires searchTextWatcher.
                searchEditText.setText("");
                searchEditText.append(search);
                refreshLists(search);
            }
        }
    };
    FloatingActionMenu floatingMenu = null;
    FloatingActionButton floatingButton = null;
    /**
     * Set on the sync thread when rows were added or renamed. onResume consumes and resets it; the
     * refresh at the end of a sync reads it without resetting it.
     */
    boolean needsRefresh = false;
    private ResultCallback<Response> contactPresenceListener = new ResultCallback<Response>() {
        @Override
        public void onResult(Response result) {
            StartConversationActivity.this.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
        }

        @Override
        public void onStatus(int status, Response errorMessage) {
            StartConversationActivity.this.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
        }
    };

    /**
     * Runs the whole reconciliation on a new thread and returns at once, then schedules a UI
     * update without waiting for the thread. In order, the thread handles the remote roster push
     * or fetch, a pending referrer, and the one-time stranger-chat and support rows. It then scans
     * "roster" and "invitedUsers", adding, renaming, subscribing or deleting contacts of the given
     * account. HOST_NAME, faceBookSync and contactSyncFirstTime are read before the thread starts,
     * so a change made during the run is only seen on the next call.
     */
    private void syncRosterWithServer(Account account) {
        final SharedPreferences preferences =
                Global.getSharedPreference(getApplicationContext()).preferences;
        final String HOST_NAME = preferences.getString("XMPP_SERVER", "");
        final boolean faceBookSync = preferences.getBoolean("faceBookSync", true);
        final String contactSyncFirstTime =
                preferences.getString("contactSyncFirstTime", "Y");
        final Thread thread =
                new Thread(
                        new Runnable() {

                            @Override
                            public void run() {
                                // If the roster has not been pushed yet, it is marked synced and
                                // pushed. Otherwise, if it is not yet synced, it is fetched, and
                                // the onFetched callback runs this whole sync again through
                                // syncRosterForDefaultAccount.
                                if (getPreferences().getString("firebaseRosterPushed", "N").equals("N")) {
                                    Global.getSharedPreference(getApplicationContext()).preferences.edit().putString("firebaseRosterSynced", "Y").apply();
                                    connectionService.pushFirebaseRoster();
                                } else if (getPreferences().getString("firebaseRosterSynced", "N").equals("N")) {
                                    connectionService.fetchFirebaseRoster(new XmppConnectionService.RosterFetchCallback() {
                                        @Override
                                        public void onFetched() {
                                            syncRosterForDefaultAccount();
                                        }
                                    });
                                }
                                SharedPreferences sharedPreferences = Global.getSharedPreference(getApplicationContext()).preferences;
                                String referrerJid = sharedPreferences.getString("referrerJid", null);
                                // A pending referrer whose id forms an address is added both as
                                // a roster row and as a contact. The four referrer keys are
                                // cleared only when consumeReferrer returns true, so an
                                // unconsumed referrer is processed again on the next sync.
                                if (referrerJid != null) {
                                    String referrerName = Global.getSharedPreference(getApplicationContext()).preferences.getString("referrerName", null);
                                    String referrerFbId = Global.getSharedPreference(getApplicationContext()).preferences.getString("referrerFbId", null);
                                    Jid referrerAccountJid;
                                    try {
                                        // The stored referrer id is only a local part, so it is
                                        // joined with the server name from preferences. If the
                                        // result fails to parse, nothing is added, but the consume
                                        // step below still runs.
                                        referrerAccountJid = Jid.fromString(referrerJid + "@" + HOST_NAME);
                                    } catch (InvalidJidException e) {
                                        e.printStackTrace();
                                        referrerAccountJid = null;
                                    }
                                    if (referrerAccountJid != null) {
                                        connectionService.databaseBackend.addRosterEntry(referrerName, referrerAccountJid.toBareJid().toString(), "0", referrerFbId, null);
                                        connectionService.addContact(referrerName, referrerAccountJid, false);
                                    }

                                    if (connectionService.databaseBackend.consumeReferrer(referrerJid)) {
                                        Global.getSharedPreference(getApplicationContext()).preferences.edit().putString("referrerJid", null).apply();
                                        Global.getSharedPreference(getApplicationContext()).preferences.edit().putString("referrerName", null).apply();
                                        Global.getSharedPreference(getApplicationContext()).preferences.edit().putString("referrerFbId", null).apply();
                                        Global.getSharedPreference(getApplicationContext()).preferences.edit().putString("referrer", null).apply();
                                    }
                                }

                                // A one-time step guarded by a preference. It adds the
                                // stranger-chat roster row, names the contact, saves it, sends the
                                // welcome message and publishes the roster, then sets the flag so
                                // the step is not repeated.
                                boolean isStrangerConvCreated = getPreferences().getBoolean("strangerConvCreated", false);
                                if (!isStrangerConvCreated) {
                                    connectionService.databaseBackend.addRosterEntry("Talk2Strangers", "dvtalk2strangers@chat.example", "2", null, null);
                                    Jid jid = null;
                                    try {
                                        jid = Jid.fromString("dvtalk2strangers@chat.example");
                                    } catch (InvalidJidException e) {
                                    }
                                    Contact contact = account.getRoster().getContact(jid);
                                    contact.setDisplayName("Talk2Strangers");
                                    connectionService.saveContact(contact);
                                    needsRefresh = true;
                                    connectionService.sendWelcomeMessage(contact.getJid().toString(), "Welcome! I can connect you with interesting people anonymously. It can be fun talking to a stranger. Tap on 'Yes' below to begin!", "Talk2Stranges");
                                    connectionService.publishRoster();
                                    getPreferences().edit().putBoolean("strangerConvCreated", true).apply();
                                }
                                // Also one-time: adds the support row at HOST_NAME, records that
                                // it was added, and sets needsRefresh so the list will show it.
                                boolean addedSupport = preferences.getBoolean("addedSupportId", false);
                                if (!addedSupport) {

                                    connectionService.databaseBackend.addRosterEntry("Support", "dvsupport@" + HOST_NAME, "3", null, null);

                                    preferences.edit().putBoolean("addedSupportId", true).apply();
                                    needsRefresh = true;
                                }

                                // Exits early when the roster tables have not changed since the
                                // last completed scan. Example: the first call sees lastRosterHash
                                // 0 and scans; a later call with the same hash returns here. That
                                // return also skips the final UI refresh, so a needsRefresh set
                                // above waits for onResume.
                                if (StartConversationActivity.lastRosterHash != 0
                                        && StartConversationActivity.lastRosterHash == connectionService.databaseBackend.getRosterHash())
                                    return;
                                StartConversationActivity.lastRosterHash =
                                        connectionService.databaseBackend.getRosterHash();
                                String is_qb_user;
                                // Chooses which rows to scan. contactSyncFirstTime "Y" gives "11",
                                // anything else gives "1". Without faceBookSync the clause is
                                // is_qb_user in ('0', '11') or in ('0', '1'); with it, only rows
                                // equal to that single value are scanned.
                                if (contactSyncFirstTime.equals("Y")) {
                                    is_qb_user = "11";
                                } else {
                                    is_qb_user = "1";
                                }
                                String[] columns = new String[]{"user_id", "display_name", "updated_flag"};
                                SQLiteDatabase db = connectionService.databaseBackend.getReadableDatabase();

                                String where = "is_qb_user in ('0', '" + is_qb_user + "')";
                                if (faceBookSync) {
                                    // syncFacebookContacts runs on its own thread, alongside the
                                    // scan below rather than before it.
                                    new Thread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    connectionService.syncFacebookContacts();
                                                }
                                            }).start();
                                    where = "is_qb_user = '" + is_qb_user + "'";
                                }

                                Cursor rosterCursor =
                                        db.query("roster", columns, where, null, null, null, null, null);
                                int count = rosterCursor.getCount();
                                rosterCursor.moveToFirst();

                                // Walks count rows by index. The cursor advances in both the try
                                // and the catch, so an unparsable row never stalls the walk. Each
                                // user id becomes the local part "aw" plus the id, at HOST_NAME;
                                // user id 42 gives local part aw42. updated_flag picks the action:
                                // "1" skips, "2" deletes, and "0" or a placeholder name triggers
                                // the refresh below.
                                for (int i = 0; i < count; i++) {
                                    String userId = null;
                                    String flag = null;
                                    String displayName = null;
                                    Jid jid;
                                    try {
                                        userId = rosterCursor.getString(0);
                                        jid = Jid.fromString("aw" + userId + "@" + HOST_NAME);
                                        displayName = rosterCursor.getString(1);
                                        flag = rosterCursor.getString(2);
                                        rosterCursor.moveToNext();
                                    } catch (InvalidJidException e) {
                                        // user id invalid, just mark as processed
                                        connectionService.databaseBackend.updateRosterFlag(rosterCursor.getString(0), "1");
                                        rosterCursor.moveToNext();
                                        continue;
                                    }
                                    // Rows flagged "1" were handled by an earlier pass and are
                                    // left alone.
                                    if (flag.equals("1")) {
                                        continue;
                                    }

                                    Contact contact = account.getRoster().getContact(jid);
                                    if (flag.equals("2")) {
                                        // updated_flag '2' marks the contact for deletion
                                        connectionService.deleteContact(contact);
                                        // Deletion removes, in order, the contact, its session if
                                        // one is found, the roster row and the stored contact.
                                        Session session =
                                                connectionService.findOrCreateSession(
                                                        contact.getAccount(), contact.getJid().toBareJid(), false);
                                        if (session != null) {
                                            connectionService.removeSession(session);
                                        }
                                        connectionService.databaseBackend.deleteRosterEntry(userId);
                                        connectionService.databaseBackend.removeContact(userId);
                                        continue;
                                    }

                                    // A contact counts as a placeholder when its display name
                                    // equals its address local part or contains "??". Such rows,
                                    // and rows flagged "0", are marked "1" first, so later scans
                                    // skip them whatever happens next.
                                    if (flag.equals("0")
                                            || contact.getJid().getLocalpart().equals(contact.getDisplayName())
                                            || contact.getDisplayName().contains("??")) {
                                        connectionService.databaseBackend.updateRosterFlag(userId, "1");
                                        // Blocked contacts and the support address are marked
                                        // processed but otherwise left untouched.
                                        if (contact != null
                                                && (contact.isBlocked()
                                                || jid.toString().trim().equals("awsupport@" + HOST_NAME))) {
                                            continue;
                                        }

                                        // Flag "0" also detaches the contact, and its stored
                                        // session when that session has an account, from the
                                        // session manager.
                                        if (flag.equals("0")) {
                                            connectionService.getSessionManager().detachContact(contact);
                                        }

                                        Session session = connectionService.databaseBackend.findSession(contact.getAccount(), contact.getJid());
                                        if (session != null
                                                && session.getAccount() != null
                                                && flag.equals("0")) {
                                            connectionService.getSessionManager().detachSession(session);
                                        }

                                        // A subscribed contact with a real name only gets a
                                        // presence request, and only when hasStatus(5) holds. Any
                                        // other contact takes the table's display name and
                                        // subscription status 3, is updated, and sets
                                        // needsRefresh.
                                        if (contact.isSubscribed()
                                                && !contact.getJid().getLocalpart().equals(contact.getDisplayName())
                                                && !contact.getDisplayName().contains("??")) {
                                            if (contact.hasStatus(5)) {
                                                connectionService.sendIq(
                                                        account,
                                                        connectionService.getPresenceGenerator().requestPresenceUpdatesFrom(contact));
                                                continue;
                                            }
                                        } else {
                                            needsRefresh = true;
                                            contact.setDisplayName(displayName);
                                            contact.setSubscriptionStatus(3);
                                            connectionService.updateContact(contact, true);
                                        }
                                    }
                                    if (!contact.isSubscribed()) {
                                        // A contact that is still unsubscribed gets a roster-add
                                        // request, is set to subscription status 3 locally, and is
                                        // asked for presence updates.
                                        connectionService.sendIq(
                                                contact.getAccount(),
                                                connectionService.getIqGenerator().generateRosterAdd(contact));
                                        contact.setSubscriptionStatus(3);
                                        connectionService.sendIq(
                                                contact.getAccount(),
                                                connectionService.getPresenceGenerator().requestPresenceUpdatesFrom(contact));
                                    }
                                }
                                rosterCursor.close();

                                // Handle invited users
                                String invitedUserWhere = "updated_flag = '3'";
                                // The second scan reads "invitedUsers" rows with updated_flag '3'
                                // and applies the same placeholder and subscription rules as
                                // above. It differs in three ways: the first column is parsed as a
                                // complete address, a missing name becomes "User", and rows are
                                // never marked processed or deleted here.
                                Cursor inviteUserCursor =
                                        db.query(
                                                "invitedUsers", columns, invitedUserWhere, null, null, null, null, null);
                                int inviteCount = inviteUserCursor.getCount();
                                inviteUserCursor.moveToFirst();

                                for (int i = 0; i < inviteCount; i++) {
                                    String displayName = null;
                                    Jid jid;
                                    try {
                                        jid = Jid.fromString(inviteUserCursor.getString(0));
                                        displayName = inviteUserCursor.getString(1);
                                        if (displayName == null) {
                                            displayName = "User";
                                        }
                                        inviteUserCursor.getString(2);
                                        inviteUserCursor.moveToNext();
                                    } catch (InvalidJidException e) {
                                        // invalid jid, skip the entry
                                        inviteUserCursor.moveToNext();
                                        continue;
                                    }

                                    Contact contact = account.getRoster().getContact(jid);

                                    boolean isBlankContact =
                                            contact.getJid().getLocalpart().equals(contact.getDisplayName());

                                    // As in the roster scan, only placeholder contacts are
                                    // renamed, and blocked ones are skipped before the
                                    // subscription step.
                                    if (isBlankContact || contact.getDisplayName().contains("??")) {

                                        if (contact.isBlocked()) {
                                            continue;
                                        }
                                        if (contact.isSubscribed()
                                                && !contact.getJid().getLocalpart().equals(contact.getDisplayName())
                                                && !contact.getDisplayName().contains("??")) {
                                            if (contact.hasStatus(5)) {
                                                connectionService.sendIq(
                                                        account,
                                                        connectionService.getPresenceGenerator().requestPresenceUpdatesFrom(contact));
                                                continue;
                                            }
                                        } else {
                                            needsRefresh = true;
                                            contact.setDisplayName(displayName);
                                            contact.setSubscriptionStatus(3);
                                            connectionService.updateContact(contact, true);
                                        }
                                    }
                                    if (!contact.isSubscribed()) {
                                        connectionService.sendIq(
                                                contact.getAccount(),
                                                connectionService.getIqGenerator().generateRosterAdd(contact));
                                        contact.setSubscriptionStatus(3);
                                        connectionService.sendIq(
                                                contact.getAccount(),
                                                connectionService.getPresenceGenerator().requestPresenceUpdatesFrom(contact));
                                    }
                                }
                                inviteUserCursor.close();
                                // Hands the refresh to the UI thread, where the lists and adapters
                                // are used. refreshLists("") shows every entry rather than the
                                // current query, and nothing is done for a finishing activity.
                                runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (needsRefresh && !isFinishing()) {
                                                    refreshLists("");
                                                }
                                            }
                                        });
                            }
                        });
        thread.start();

        // Runs right after the thread starts, so this update comes before the scan finishes. The
        // refresh posted at the end of the thread covers later changes.
        scheduleUiUpdate();
    }

    /**
     * Returns false only when no contact matches, after offering the add-contact dialog;
     * onServiceBound then refreshes the lists. With one match it opens the chat, first confirming
     * the fingerprint if the URI carried one. With several matches it shows them through the
     * search field, or parks the address in pendingSearchText when the menu is not built yet.
     */
    private boolean handleUriAction(UriIntentHandler uriAction) {
        List<Contact> contacts = connectionService.getContactsByJid(uriAction.getJid());

        if (contacts.size() == 0) {
            // no contacts found
            showAddContactDialog(uriAction.getJid().toString(), uriAction.getFragment());
            return false;
        } else if (contacts.size() == 1) {

            Contact contact = contacts.get(0);
            if (uriAction.getFragment() != null) {
                // contact found, ask before adding the fingerprint, then open conversation
                confirmAddFingerprint(contact, uriAction.getFragment());
            } else {
                // contact found, open conversation
                openContactChat(contact);
            }
        } else {

            if (searchMenuItem != null) {
                searchMenuItem.expandActionView();
                searchEditText.setText("");
                searchEditText.append(uriAction.getJid().toString());
                refreshLists(uriAction.getJid().toString());
            } else {
                // only when view is not created
                pendingSearchText = uriAction.getJid().toString();
            }
        }

        return true;
    }

    /**
     * Both buttons open the chat. Only Continue adds the fingerprint, and the account is saved
     * only when addFingerprint returns true.
     */
    private void confirmAddFingerprint(final Contact contact, final String fingerprint) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(contact.getDisplayName());
        builder.setMessage("Add this fingerprint for " + contact.getJid().toString() + "?\n\n" + fingerprint);
        builder.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openContactChat(contact);
                    }
                });
        builder.setPositiveButton(
                "Continue",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (contact.addFingerprint(fingerprint)) {
                            connectionService.saveAccount(contact.getAccount());
                        }
                        openContactChat(contact);
                    }
                });
        builder.create().show();
    }

    /**
     * Wires the expandable button menu and the separate chat button. The toggle animation shrinks
     * the icon to 0.2 scale in 50 ms, then grows it back over 150 ms with an overshoot of tension
     * 2. The image is swapped in the grow phase's start listener, while the icon is still small.
     */
    private void setupFloatingMenu() {
        floatingMenu = findViewById(R.id.floating_menu);
        AnimatorSet animationSet = new AnimatorSet();
        ObjectAnimator scaleOutX =
                ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY =
                ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX =
                ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY =
                ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        floatingMenu
                                .getMenuIconView()
                                .setImageResource(
                                        floatingMenu.isOpened() ? R.drawable.plus_icon : R.drawable.close_icon);
                    }
                });

        animationSet.play(scaleOutX).with(scaleOutY);
        // The grow pair starts after scaleOutX ends. Both shrink animators last 50 ms, so they end
        // together.
        animationSet.play(scaleInX).with(scaleInY).after(scaleOutX);
        animationSet.setInterpolator(new OvershootInterpolator(2));

        floatingMenu.setIconToggleAnimatorSet(animationSet);
        floatingMenu.setClosedOnTouchOutside(true);

        FloatingActionButton addFriendFab = findViewById(R.id.add_friend_fab);
        FloatingActionButton addGroupFab = findViewById(R.id.add_group_fab);
        FloatingActionButton addGroupTrendingFab = findViewById(R.id.add_group_trending_fab);
        FloatingActionButton addGroupNearbyFab = findViewById(R.id.add_group_nearby_fab);
        FloatingActionButton addTalk2StrangersFab = findViewById(R.id.add_talk2strangers_fab);

        floatingMenu.setOnMenuButtonClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        floatingMenu.toggle(true);
                    }
                });
        // Every item closes the menu without animation before launching its screen, so the menu is
        // collapsed when the user returns.
        addFriendFab.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        floatingMenu.close(false);
                        Intent i = new Intent(getApplicationContext(), InviteContactActivity.class);
                        i.putExtra("multiple", true);
                        startActivity(i);
                    }
                });
        // The three group buttons open the same grid screen and differ only in the searchType
        // extra: "new", "trending" or "nearby".
        addGroupFab.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        floatingMenu.close(false);
                        Intent i = new Intent(getApplicationContext(), FirebaseGridActivity.class);
                        i.putExtra("multiple", true);
                        i.putExtra("searchType", "new");
                        startActivity(i);
                    }
                });

        addGroupTrendingFab.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        floatingMenu.close(false);
                        Intent i = new Intent(getApplicationContext(), FirebaseGridActivity.class);
                        i.putExtra("multiple", true);
                        i.putExtra("searchType", "trending");
                        startActivity(i);
                    }
                });

        addGroupNearbyFab.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        floatingMenu.close(false);
                        Intent i = new Intent(getApplicationContext(), FirebaseGridActivity.class);
                        i.putExtra("multiple", true);
                        i.putExtra("searchType", "nearby");
                        startActivity(i);
                    }
                });

        addTalk2StrangersFab.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        floatingMenu.close(false);
                        talk2Strengers(null);
                    }
                });

        // The chat button is shown here and again in onCreateOptionsMenu and onResume, together
        // with the menu.
        floatingButton = findViewById(R.id.chat_fab);
        floatingButton.setVisibility(View.VISIBLE);
        floatingButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startRandomChat();
                    }
                });

    }

    /**
     * Does nothing until the service is bound. The flags reuse an existing profile screen at the
     * top and clear any activities above it.
     */
    private void openOwnProfile() {
        if (serviceBound) {
            Intent intent = new Intent(this, MyProfileDetailsActivity.class);
            intent.setFlags(
                    intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ownProfile", true);
            startActivity(intent);
        }
    }

    private void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Backed by accountNames, which onServiceBound fills, so a dialog opened before binding gets
     * an empty spinner.
     */
    private void fillAccountSpinner(Spinner spinner) {
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, accountNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
    }

    /**
     * Acts on the contact under the last opened context menu and passes it, with the service, to
     * the dialog.
     */
    protected void shareSelectedContact() {
        Contact contact = (Contact) contacts.get(selectedContactPosition);

        RemoveAccountDialog.show(this, connectionService, contact);
    }

    /**
     * The conference is captured when the dialog opens, so a list refresh before the user confirms
     * does not change which one is deleted. Confirming leaves the room, drops it from the account,
     * saves the account and refreshes with the current query. Only then does it look up the room's
     * session and remove it.
     */
    protected void confirmDeleteConference() {

        final Conference conference = (Conference) conferences.get(selectedConferencePosition);
        String name = conference.getDisplayName();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.delete_conference);
        builder.setMessage(getString(R.string.remove_conference_warning, name));
        builder.setPositiveButton(
                R.string.delete,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        conference.leave();
                        Account account = conference.getOwningAccount();
                        account.getConferences().remove(conference);
                        connectionService.saveAccount(account);
                        refreshLists(searchEditText.getText().toString());
                        Jid conferenceJid = conference.getJid();
                        Session session = connectionService.findOrCreateSession(account, conferenceJid, true);
                        connectionService.removeSession(session);
                    }
                });
        builder.create().show();

    }

    /**
     * Uses the same capture rule as confirmDeleteConference. Removal is delegated to
     * deleteAccountOwner, then the lists are refiltered with the current query.
     */
    protected void confirmDeleteContact() {

        final Contact contact = (Contact) contacts.get(selectedContactPosition);
        String contactDisplayName = contact.getDisplayName();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.delete_contact);
        builder.setMessage(getString(R.string.delete_contact_warning, contactDisplayName));
        builder.setPositiveButton(
                R.string.delete,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connectionService.deleteAccountOwner(contact);
                        refreshLists(searchEditText.getText().toString());

                    }
                });
        builder.create().show();
    }

    /**
     * Does nothing before the service binds, since both filters read connectionService. The query
     * is passed on unchanged, including null.
     */
    protected void refreshLists(String search) {
        if (serviceBound) {

            filterContacts(search);
            filterConferences(search);
        }
    }

    /**
     * Rebuilds conferences from every account that is not DISABLED, keeping those whose
     * matchesQuery accepts the needle, then sorts them in ListEntry order.
     */
    protected void filterConferences(String needle) {
        this.conferences.clear();

        for (Account account : connectionService.getAccounts()) {
            if (account.getStatus() != Account.State.DISABLED) {
                for (Conference conference : account.getConferences()) {
                    if (conference.matchesQuery(needle)) {
                        this.conferences.add(conference);
                    }
                }
            }
        }
        Collections.sort(this.conferences);
        conferenceAdapter.notifyDataSetChanged();
    }

    /**
     * Builds contacts from accounts that are not DISABLED. A contact is kept only if it has a
     * display name that is neither a plain number nor the fixed placeholder name, is subscribed
     * and matches the needle. With hideOffline on, its presence level must also be below 4. The
     * pattern rejects names such as "42", "-7" or "3.14".
     */
    protected void filterContacts(String needle) {
        contacts.clear();
        for (Account account : connectionService.getAccounts()) {
            if (account.getStatus() != Account.State.DISABLED) {
                for (Contact contact : account.getRoster().getContacts()) {
                    if (contact.getDisplayName() != null
                            && !contact.getDisplayName().matches("-?\\d+(\\.\\d+)?")
                            && !contact.getDisplayName().equals("Facebook User")
                            && (contact.isSubscribed()) && contact.matches(needle)
                            && (!hideOffline || (contact.getPresences().getLevel() < 4))) {
                        contacts.add(contact);
                    }
                }
            }
        }
        Collections.sort(contacts);
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * NdefRecord.toUri needs API level 16, hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    UriIntentHandler uriFromNdefRecord(NdefRecord record) {
        return new UriIntentHandler(record.toUri());
    }

    /**
     * Runs after the service binds. It fills accountNames, disables Up navigation when the intent
     * has the "init" extra, and loads the known accounts. A pendingUriAction takes precedence over
     * the launching intent, and the lists are refreshed when the intent is not handled. A sync
     * then starts for the first account only. Afterwards the intent is cleared, so a later run
     * does not handle the same URI again.
     */
    @Override
    protected void onServiceBound() {
        accountNames.clear();
        for (Account account : connectionService.getAccounts()) {
            if (account.getStatus() != Account.State.DISABLED) {
                // With a country code set, accounts are listed by local part only, and the dialogs
                // rebuild the address with the country code as its domain.
                if (AppConstants.countryCode != null) {
                    accountNames.add(account.getJid().getLocalpart());
                } else {
                    accountNames.add(account.getJid().toBareJid().toString());
                }
            }
        }
        Intent intent = getIntent();

        boolean init = intent != null && intent.getBooleanExtra("init", false);
        ActionBar actionBar = getActionBar();

        if (init && actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
        this.knownAccounts = connectionService.getKnownAccounts();
        this.knownAccountJids = connectionService.getKnownAccountJids();

        if (pendingUriAction != null) {
            this.pendingUriAction.handleUri();
            this.pendingUriAction = null;
        } else if (!handleIntentUri(getIntent())) {
            if (searchEditText != null) {
                refreshLists(searchEditText.getText().toString());
            } else {
                refreshLists(null);
            }
        }
        if (serviceBound) {
            if (connectionService.getAccounts().size() > 0) {
                final Account account = connectionService.getAccounts().get(0);
                if (account != null) {
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    syncRosterWithServer(account);
                                }
                            }).start();
                }
            }
        }
        setIntent(null);

        // Shown only to users with a stored USER_FB_ID. It repeats on each bind until the user
        // cancels it once; that cancel stores FB_LOGINWITH_SDK4.
        boolean isFBLoginWIthSDk4 = getPreferences().getBoolean("FB_LOGINWITH_SDK4", false);
        if (!isFBLoginWIthSDk4 && getPreferences().getString("USER_FB_ID", null) != null)
            showFacebookPrompt("Do you want to have video chat with your Facebook friends?");
    }

    /**
     * Returns true only when a URI handler reports it handled the URI. For NFC intents, entries
     * that are not NdefMessage are skipped, and the first well-known URI record found across all
     * messages is handled.
     */
    protected boolean handleIntentUri(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return false;
        } else {
            switch (intent.getAction()) {
                default:
                    return false;
                case Intent.ACTION_VIEW:
                case Intent.ACTION_SENDTO:
                    Objects.toString(intent.getData());
                    return new UriIntentHandler(intent.getData()).handleUri();
                case NfcAdapter.ACTION_NDEF_DISCOVERED:
                    for (Parcelable rawMsg :
                            intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)) {
                        if (!(rawMsg instanceof NdefMessage)) {
                            continue;
                        }
                        rawMsg.toString();
                        for (NdefRecord record : ((NdefMessage) rawMsg).getRecords()) {
                            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                                    && Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
                                return uriFromNdefRecord(record).handleUri();
                            }
                        }
                    }
                    return false;
            }
        }
    }

    /**
     * Roster and account-status changes only schedule a UI update rather than refiltering
     * directly.
     */
    @Override
    public void onRosterChanged() {
        scheduleUiUpdate();
    }

    @Override
    public void onAccountStatusChanged(AccountStatusListener.Status status) {
        scheduleUiUpdate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the pager and both list fragments with their adapters, context menus and click
     * handlers. It then loads the hideOffline preference and sets up the floating menu. The
     * adapters wrap the contacts and conferences fields themselves, which is why those lists must
     * be changed in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start_conversation);
        viewPager = findViewById(R.id.start_conversation_view_pager);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setTitle(R.string.title_activity_start_conversation);
        }
        viewPager.setOnPageChangeListener(pageChangeListener);
        // A single page: getCount returns 1 and every position returns the contact fragment.
        viewPager.setAdapter(
                new FragmentPagerAdapter(getFragmentManager()) {

                    @Override
                    public int getCount() {
                        return 1;
                    }

                    @Override
                    public Fragment getItem(int position) {
                        return contactListFragment;
                    }
                });


        this.conferenceAdapter = new ListEntryAdapter(this, conferences);
        conferenceListFragment.setListAdapter(conferenceAdapter);
        conferenceListFragment.setMenuResource(R.menu.conference_context);
        conferenceListFragment.setItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openConferenceAt(position);
            }
        });
        ListEntryAdapter contactListAdapter = new ListEntryAdapter(this, contacts);
        this.contactAdapter = contactListAdapter;
        contactListAdapter.setSearchListener(this.conferenceSearchListener);
        contactListFragment.setListAdapter(contactAdapter);
        contactListFragment.setMenuResource(R.menu.contact_context);
        contactListFragment.setItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openContactAt(position);
            }
        });

        // Read before the menu exists, so onCreateOptionsMenu can show the stored checkbox state.
        this.hideOffline = getPreferences().getBoolean("hide_offline", false);
        setupFloatingMenu();
        requestConsent();
    }

    /**
     * Also runs again after each invalidateOptionsMenu, so searchMenuItem and searchEditText are
     * reassigned and the watcher is attached to the new field each time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.start_conversation, menu);
        MenuItem inviteMenuItem = menu.findItem(R.id.action_invite_contacts);
        MenuItem shareAppMenuItem = menu.findItem(R.id.action_share_app);
        MenuItem createGroupItem = menu.findItem(R.id.action_create_group);
        MenuItem option = menu.findItem(R.id.action_hide_offline);
        menu.findItem(R.id.action_my_profile);
        MenuItem chatNotificationItem = menu.findItem(R.id.menu_notification);
        MenuItem loginFacebookMenuItem = menu.findItem(R.id.action_login_facebook);
        // The login item is shown only when neither USER_FB_ID nor DEFAULT_PICTURE is stored.
        if (getPreferences().getString("USER_FB_ID", null) == null
                && getPreferences().getString("DEFAULT_PICTURE", null) == null) {
            loginFacebookMenuItem.setVisible(true);
            loginFacebookMenuItem.setShowAsActionFlags(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        updateBadgeMenuItem(chatNotificationItem, getApplicationContext());
        menu.findItem(R.id.action_search_social).setVisible(true);

        option.setChecked(this.hideOffline);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchMenuItem.setOnActionExpandListener(actionExpandListener);
        searchEditText = (EditText) searchMenuItem.getActionView().findViewById(R.id.search_field);
        searchEditText.addTextChangedListener(searchTextWatcher);

        createGroupItem.setVisible(false);
        inviteMenuItem.setVisible(false);
        shareAppMenuItem.setVisible(true);

        // Applies a query that arrived before the menu existed, such as an address from
        // handleUriAction that matched several contacts.
        if (pendingSearchText != null) {
            searchMenuItem.expandActionView();
            searchEditText.append(pendingSearchText);
            refreshLists(pendingSearchText);
            pendingSearchText = null;
        }

        if (floatingMenu != null) {

            floatingMenu.setVisibility(View.VISIBLE);
            floatingButton.setVisibility(View.VISIBLE);

        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A short press of the hardware search key opens the search field. Long presses and other keys
     * go to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH && !event.isLongPress()) {
            this.optionsMenu.findItem(R.id.action_search).expandActionView();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * With a bound service, the intent's URI is handled at once. Without one, the intent is stored
     * so that onServiceBound handles it after binding.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (serviceBound) {
            if (connectionService != null) {
                // Besides handling the URI, a bound activity first runs a roster sync for its
                // first account.
                if (connectionService.getAccounts().size() > 0) {
                    final Account account = connectionService.getAccounts().get(0);
                    if (account != null) {
                        new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        syncRosterWithServer(account);
                                    }
                                }).run();
                    }
                }
                // The result is ignored here, so unlike in onServiceBound an unhandled intent does
                // not refresh the lists.
                handleIntentUri(intent);
            }
        } else {
            setIntent(intent);
        }
    }

    /**
     * Invite, hide-offline, social search and login do their own work and then fall through to the
     * superclass. The other handled items return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_my_profile) {
            openOwnProfile();
            return true;
        }
        if (menuItem.getItemId() == R.id.action_invite_contacts) {
            Intent i = new Intent(getApplicationContext(), InviteContactActivity.class);
            i.putExtra("multiple", true);
            startActivity(i);

        } else if (menuItem.getItemId() == R.id.action_share_app) {

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String message =
                    "Hi, install this app to video and text with me: " +
                            "https://play.google.com/store/apps/details?id=" +
                            getApplicationContext().getPackageName();
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_chooser_subject));
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser_title)));
            return true;

        } else if (menuItem.getItemId() == R.id.action_create_group) {
            this.showCreateConferenceDialog(null);
            return true;
        } else if (menuItem.getItemId() == R.id.action_refresh) {
            return true;
        } else if (menuItem.getItemId() == R.id.action_hide_offline) {
            // The item still shows its old state here, so checked true gives hideOffline false.
            // invalidateOptionsMenu then rebuilds the menu, and onCreateOptionsMenu sets the
            // checkbox from the new value.
            this.hideOffline = !menuItem.isChecked();
            getPreferences().edit().putBoolean("hide_offline", hideOffline).apply();
            if (searchEditText != null) {
                refreshLists(searchEditText.getText().toString());
            }
            invalidateOptionsMenu();
        } else {
            if (menuItem.getItemId() == android.R.id.home) {
                onBackPressed();
                return true;
            }

            if (menuItem.getItemId() == R.id.action_search_social) {
                // Resetting these two preferences makes the next syncRosterWithServer scan only
                // rows with is_qb_user '11' and start another syncFacebookContacts. The sync
                // started here runs at once on its own thread.
                getPreferences().edit().putString("contactSyncFirstTime", "Y").apply();
                getPreferences().edit().putBoolean("faceBookSync", true).apply();
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                connectionService.syncFacebookContacts();
                            }
                        }).start();
                Toast toast =
                        Toast.makeText(this, "Your contact list will get updated shortly.", Toast.LENGTH_SHORT);

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (menuItem.getItemId() == R.id.action_login_facebook) {
                showFacebookPrompt(null);
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();


        // close(false) does not animate, and the image is otherwise changed only by the toggle
        // animation's listener, so the plus icon is set explicitly.
        if (floatingMenu != null) {
            floatingMenu.close(false);
            floatingMenu.getMenuIconView().setImageResource(R.drawable.plus_icon);
            floatingMenu.setVisibility(View.VISIBLE);
            floatingButton.setVisibility(View.VISIBLE);

        }

        // Consumes a refresh requested by the sync thread: it refilters with no query, schedules
        // an update, then clears the flag.
        if (needsRefresh) {
            refreshLists(null);
            scheduleUiUpdate();
            needsRefresh = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected void openSelectedConference() {
        openConferenceAt(selectedConferencePosition);
    }

    /**
     * The position refers to conferences as last filtered. A conference without an address only
     * shows a toast. Otherwise it binds the conference to its session and starts the session if
     * inactive. It also turns autojoin on and saves the account if it was off, then opens the
     * chat.
     */
    protected void openConferenceAt(int position) {
        Conference conference = (Conference) this.conferences.get(position);
        Jid room = conference.getJid();
        if (room == null) {
            Toast toast =
                    Toast.makeText(this, R.string.invalid_jid, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            Session session =
                    connectionService.findOrCreateSession(conference.getOwningAccount(), room, true);
            session.bindConference(conference);
            if (!session.getConversation().isActive()) {
                connectionService.startSession(session);
            }
            if (!conference.isAutojoin()) {
                conference.setAutojoin(true);
                connectionService.saveAccount(conference.getOwningAccount());
            }
            openConversation(session);
        }
    }

    /**
     * Refiltering needs the current query, so nothing happens until the options menu has created
     * the search field.
     */
    @Override
    protected void onUiRefresh() {
        if (searchEditText != null) {
            refreshLists(searchEditText.getText().toString());
        }
    }

    protected void openSelectedContact() {
        openContactAt(selectedContactPosition);
    }

    /**
     * The position refers to contacts as last filtered. The session is looked up with false, the
     * same flag every contact chat here uses, while rooms use true.
     */
    protected void openContactAt(int position) {
        Contact contact = (Contact) this.contacts.get(position);
        Session session =
                connectionService.findOrCreateSession(contact.getAccount(), contact.getJid(), false);
        openConversation(session);
    }

    protected void showSelectedContactDetails() {
        Contact contact = (Contact) this.contacts.get(selectedContactPosition);
        startConversation(contact);
    }

    /**
     * Opens the chat with the fixed stranger-chat address on the first account. Nothing happens
     * when there is no account.
     */
    public void talk2Strengers(View v) {
        Jid strangeJid = null;
        try {
            strangeJid = Jid.fromString("dvtalk2strangers@chat.example");
        } catch (InvalidJidException e) {
        }
        if (connectionService.getAccounts().size() > 0) {
            Session session =
                    connectionService.findOrCreateSession(connectionService.getAccounts().get(0), strangeJid, false);
            openConversation(session);
        }
    }

    /**
     * Called from the roster-fetch callback in syncRosterWithServer. Unless the activity is
     * finishing, it repeats the sync for the first account.
     */
    public void syncRosterForDefaultAccount() {
        if (!isFinishing()) {
            syncRosterWithServer(this.connectionService.getAccounts().get(0));
        }
    }

    /**
     * The Add button's listener is set after show(), replacing the dialog's default click
     * handling, so a validation error keeps the dialog open. Only a missing account or a
     * successful add dismisses it. When a fingerprint is given, the address field is locked to the
     * passed address so the fingerprint stays tied to it.
     */
    @SuppressLint("InflateParams")
    protected void showAddContactDialog(final String jid, final String fingerprint) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.action_add_contact);
        View dialogView = this.getLayoutInflater().inflate(R.layout.quickcontact_dialog, null);
        final Spinner spinner = (Spinner) dialogView.findViewById(R.id.account);
        final AutoCompleteTextView jidTextView =
                (AutoCompleteTextView) dialogView.findViewById(R.id.jid);
        jidTextView.setAdapter(
                new AccountNameAdapter(this, android.R.layout.simple_list_item_1, knownAccounts));
        if (jid != null) {
            jidTextView.append(jid);
            if (fingerprint != null) {
                jidTextView.setFocusable(false);
                jidTextView.setFocusableInTouchMode(false);
                jidTextView.setClickable(false);
                jidTextView.setCursorVisible(false);
            }
        }
        fillAccountSpinner(spinner);

        builder.setView(dialogView);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.add_contact, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (!serviceBound) {
                                    return;
                                }
                                // Rebuilds the account address from the spinner text in the format
                                // accountNames used: either a local part with the country code as
                                // domain, or a full bare address.
                                Jid accountJid = null;
                                try {
                                    String country = AppConstants.countryCode;
                                    if (country != null) {
                                        accountJid = Jid.fromParts((String) spinner.getSelectedItem(), country, null);
                                    } else {
                                        accountJid = Jid.fromString((String) spinner.getSelectedItem());
                                    }
                                } catch (final InvalidJidException ignored) {
                                    return;
                                }
                                Jid contactJid = null;
                                try {
                                    contactJid = Jid.fromString(jidTextView.getText().toString());
                                } catch (InvalidJidException e) {
                                    jidTextView.setError(getString(R.string.invalid_jid));
                                    return;
                                }
                                Account account = connectionService.findAccount(accountJid);
                                if (account == null) {
                                    dialog.dismiss();
                                    return;
                                }
                                Contact contact = account.getRoster().getContact(contactJid);
                                // A contact that is already subscribed is reported on the field
                                // instead of being added again.
                                if (contact.isSubscribed()) {
                                    jidTextView.setError(getString(R.string.contact_already_exists));
                                    return;
                                }
                                // fingerprint is null when the dialog was opened for a URI without
                                // one.
                                contact.addFingerprint(fingerprint);
                                connectionService.saveContact(contact);
                                dialog.dismiss();
                                openContactChat(contact);
                            }
                        });
    }

    /**
     * Uses the same post-show listener rule as showAddContactDialog. The room address joins the
     * entered name, "aw" and the call service user id, at the conference subdomain of HOST_NAME;
     * name "team" with user id 42 gives local part teamaw42. With the checkbox ticked (the
     * default), the room is stored on the account with autojoin and started, and the dialog closes
     * without opening it. Unticked, only a session is started and the chat is opened.
     */
    @SuppressLint("InflateParams")
    protected void showCreateConferenceDialog(final String search) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_join_conference);
        View dialogView = getLayoutInflater().inflate(R.layout.join_conference_dialog, null);
        final Spinner spinner = (Spinner) dialogView.findViewById(R.id.account);

        final TextView nameField = (TextView) dialogView.findViewById(R.id.jid);
        fillAccountSpinner(spinner);
        final CheckBox bookmarkCheckBox = (CheckBox) dialogView.findViewById(R.id.password_toggle);
        bookmarkCheckBox.setChecked(true);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.join, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (!serviceBound) {
                                    return;
                                }
                                String conferenceName = nameField.getText().toString();
                                if (conferenceName == null || conferenceName.equals("")) {
                                    nameField.setError("Enter valid conference name");
                                    return;
                                }
                                Jid accountJid = null;
                                try {
                                    String country = AppConstants.countryCode;
                                    if (country != null) {
                                        accountJid = Jid.fromParts((String) spinner.getSelectedItem(), country, null);
                                    } else {

                                        accountJid = Jid.fromString((String) spinner.getSelectedItem());
                                    }
                                } catch (final InvalidJidException ignored) {
                                    return;
                                }

                                final SharedPreferences preferences = Global.getSharedPreference(getApplicationContext()).preferences;
                                final String HOST_NAME = preferences.getString("XMPP_SERVER", "");
                                final String myQuickBloxId = CallService.getDefaultInstance().getUserId(getApplicationContext());
                                Jid conferenceJid;
                                try {

                                    conferenceJid =
                                            Jid.fromString(
                                                    nameField.getText().toString()
                                                            + "aw"
                                                            + myQuickBloxId
                                                            + "@conference."
                                                            + HOST_NAME);
                                } catch (final InvalidJidException ignored) {
                                    nameField.setError("this is not a valid conference name");
                                    return;
                                }
                                Account account = connectionService.findAccount(accountJid);
                                if (account == null) {
                                    dialog.dismiss();
                                    return;
                                }
                                if (bookmarkCheckBox.isChecked()) {
                                    // Duplicate rooms are rejected only on the bookmark path.
                                    if (account.hasConference(conferenceJid)) {
                                        nameField.setError(getString(R.string.conference_already_exists));
                                        return;
                                    }
                                    Conference conference =
                                            new Conference(account, conferenceJid.toBareJid());
                                    conference.setAutojoin(true);

                                    account.getConferences().add(conference);
                                    connectionService.saveAccount(account);
                                    Session session =
                                            connectionService.findOrCreateSession(account, conferenceJid, true);
                                    session.bindConference(conference);
                                    if (!session.getConversation().isActive()) {
                                        connectionService.startSession(session);
                                    }
                                    // Refilters conferences with an empty query so the new room is
                                    // included, whatever the search text.
                                    filterConferences("");
                                    dialog.dismiss();
                                } else {
                                    Session session =
                                            connectionService.findOrCreateSession(account, conferenceJid, true);
                                    if (!session.getConversation().isActive()) {
                                        connectionService.startSession(session);
                                    }
                                    dialog.dismiss();
                                    openConversation(session);
                                }
                            }
                        });
    }

    /**
     * message selects the variant: non-null is the prompt from onServiceBound, null the one from
     * the login menu item. Only cancelling the non-null variant stores FB_LOGINWITH_SDK4, which
     * stops onServiceBound from showing it again. Continue calls openLogin in both variants.
     */
    public void showFacebookPrompt(final String message) {

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);

        builder.setIconAttribute(android.R.attr.alertDialogIcon);

        if (message != null) {
            builder.setMessage(message);
            builder.setTitle("More Friends!");
        } else {
            builder.setTitle("Facebook Login");
            builder.setMessage("Login with Facebook to boost your popularity and reach out maximum users");
        }
        builder.setNeutralButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (message != null) {
                            getPreferences().edit().putBoolean("FB_LOGINWITH_SDK4", true).apply();
                        }
                    }
                });
        builder.setPositiveButton(
                "Continue",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        openLogin();
                    }
                });
        builder.create().show();
    }

    /**
     * Shared by URI handling, the fingerprint dialog and the add-contact dialog.
     */
    protected void openContactChat(Contact contact) {
        Session session =
                connectionService.findOrCreateSession(contact.getAccount(), contact.getJid(), false);
        openConversation(session);
    }

    /**
     * One class serves both lists. The menu resource set in onCreate decides which context items
     * appear and whether a long-press position is stored in selectedConferencePosition or
     * selectedContactPosition.
     */
    public static class ContactListFragment extends ListFragment {
        private AdapterView.OnItemClickListener itemClickListener;
        private int menuResource;

        public void setMenuResource(int id) {
            this.menuResource = id;
        }

        public void setItemClickListener(AdapterView.OnItemClickListener listener) {
            this.itemClickListener = listener;
        }

        /**
         * Dispatches each item to the activity method that reads the recorded position. It returns
         * true for every item, including ids it does not recognise.
         */
        @Override
        public boolean onContextItemSelected(MenuItem item) {
            StartConversationActivity activity = (StartConversationActivity) getActivity();
            if (item.getItemId() == R.id.action_contact_details_for_conversation) {
                activity.openSelectedContact();
            } else if (item.getItemId() == R.id.action_show_contact_details_for_conversation) {
                activity.showSelectedContactDetails();
            } else if (item.getItemId() == R.id.action_share_contact_via_xmpp) {
                activity.shareSelectedContact();
            } else if (item.getItemId() == R.id.action_delete_contact) {
                activity.confirmDeleteContact();
            } else if (item.getItemId() == R.id.action_open_conference) {
                activity.openSelectedConference();
            } else if (item.getItemId() == R.id.action_delete_conference) {
                activity.confirmDeleteConference();
            }
            return true;
        }

        @Override
        public void onCreateContextMenu(
                ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            StartConversationActivity activity = (StartConversationActivity) getActivity();
            activity.getMenuInflater().inflate(this.menuResource, menu);
            // The menu info carries the adapter position because onViewCreated registered the list
            // view for context menus.
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

            if (this.menuResource == R.menu.conference_context) {
                activity.selectedConferencePosition = acmi.position;
            } else {
                activity.selectedContactPosition = acmi.position;

                Contact contact = (Contact) activity.contacts.get(acmi.position);
                MenuItem share_item =
                        menu.findItem(R.id.action_share_contact_via_xmpp);

                // The share item is hidden when the contact's account has no services or the
                // feature is unavailable. Otherwise its title follows isEnabled.
                AccountServices services = contact.getAccount().getServices();
                if (services == null || !services.getFeatures().isAvailable()) {
                    share_item.setVisible(false);
                } else {
                    if (contact.isEnabled()) {
                        share_item.setTitle(R.string.emphasize);
                    } else {
                        share_item.setTitle(R.string.de_emphasize);
                    }
                }
            }
        }

        /**
         * Forwards taps to the listener set by the activity; with none set, taps are ignored.
         */
        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            if (this.itemClickListener != null) {
                this.itemClickListener.onItemClick(l, v, position, id);
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Checked once, when the view is created.
            if (getListView().getCount() == 0) {
                setEmptyText("No friends yet! \n"
                        + "Click below to meet new people.");
            }
            // Required for a long-press to open the context menu built above.
            registerForContextMenu(getListView());

            getListView().setFastScrollEnabled(true);
        }
    }

    /**
     * Routes a URI: non-custom URIs go to handleUriAction, and custom ones open the create-room
     * dialog with the URI text. It returns true only when handleUriAction does; a null uriString
     * or a custom URI gives false.
     */
    private class UriIntentHandler extends UriHandler {
        public UriIntentHandler(Uri uri) {
            super(uri);
        }

        boolean handleUri() {
            if (uriString != null) {
                if (!isCustom) {
                    return handleUriAction(this);
                } else {
                    showCreateConferenceDialog(uriString);
                }
            }
            return false;
        }
    }
}
