/*
 * Shows a scrollable list of users read live from a Firebase Realtime Database path, which is
 * built from the server URL plus a search type. onCreate picks the search type from the intent and
 * sets up the views. onServiceBound attaches a child listener to the last pageSize children, turns
 * each child into a roster Contact, and puts it at the front of the shared users list that the
 * adapter draws. The floating menu, the country picker and restartSearch detach the old listeners,
 * rebuild databaseReference and call onServiceBound again. The counters loadedCount,
 * pendingEntries and firstVisibleItem decide when the transient "new entries" banner appears.
 */
package eu.pelnemex.conversations.ui;

import xmpp.Account;
import xmpp.Contact;
import xmpp.ListEntry;

import adapters.ContactListAdapter;

import jid.Jid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.ui.threebytes.FirebaseUser;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bradarex.apprtc.CallService;
import org.bradarex.apprtc.Global;

/**
 * Subclasses supply runSearch, which prepareSearch calls with null at the start of every
 * onServiceBound.
 */
public abstract class FirebaseContactSearchableListItemActivity extends XmppActivity {
    /**
     * Backing list handed to the adapter in onCreate; the most recently delivered child is kept at
     * index 0.
     */
    private final List<ListEntry> users = new ArrayList<>();

    /**
     * Current query and its two listeners, kept so every switch of path and every pause or stop
     * can detach them from this exact query.
     */
    Query activeQuery;
    ChildEventListener childEventListener;
    ValueEventListener valueEventListener;

    DatabaseReference databaseReference;
    private ListView listView;

    private ArrayAdapter<ListEntry> adapter;
    TextView emptyView;
    private boolean loading = false;
    private String serverUrl = null;
    /**
     * Static, so it is shared by all instances; it is reset to 0 by restartSearch and most menu
     * items, and it rises to 1 at most when the first child past the initial page arrives.
     */
    public static int newEntryCount = 0;
    /**
     * Path segment appended to serverUrl; its prefix ("new", "trending", "nearby", "profileliked")
     * chooses the title, the filtering and whether the one-shot empty-result check runs.
     */
    private String searchType;

    private RelativeLayout newEntriesLayout;
    private TextView newEntriesText;
    FloatingActionButton newFab, trendingFab, nearbyFab;
    /**
     * Number of live additions that arrived while the list was scrolled away from the top; it is
     * reset when the top is reached again or the banner is tapped.
     */
    private int pendingEntries = 0;
    private int firstVisibleItem = 0;
    /**
     * Counts every child the current query delivers, including ones later skipped, so values above
     * pageSize mark children added after the initial page.
     */
    private int loadedCount = 0;
    private int pageSize = 40;
    /**
     * The pending hide runnable, kept so a newer banner can cancel it before posting its own.
     */
    Runnable hideBannerTask = null;
    /**
     * -1 opens the picker with no row checked; afterwards it holds the last chosen row.
     */
    int selectedCountryIndex = -1;
    private String countryCode;
    FloatingActionMenu floatingMenu = null;

    /**
     * The country code is resolved once and then cached, so a later call only rebuilds the path;
     * for example a cached code "DE" gives "nearbyf/country/DE".
     */
    private void buildNearbyPath() {

        if (countryCode == null) {
            countryCode = CallService.getDefaultInstance().getUserCountryCode(getApplicationContext());
            // A "ZZ" result falls back to the country of the device's configured locale.
            if (countryCode.equals("ZZ"))
                countryCode = getResources().getConfiguration().locale.getCountry();
        }

        searchType = "nearbyf/country/" + countryCode;

    }

    /**
     * The icon toggle shrinks the menu icon to 20% in 50 ms and then grows it back in 150 ms,
     * swapping the image at the start of the grow phase. Each of the three buttons closes the
     * menu, sets a new search type and restarts the search.
     */
    private void setupFabMenu() {

        floatingMenu = (FloatingActionMenu) findViewById(R.id.menu);
        AnimatorSet iconsAnimationSet = new AnimatorSet();
        ObjectAnimator hideMenuAnimator = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleX", 1f, 0.2f);
        ObjectAnimator hideMenuAnimatorScaleY = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleY", 1f, 0.2f);
        ObjectAnimator showMenuAnimator = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleX", 0.2f, 1f);
        ObjectAnimator showMenuAnimatorScaleY = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleY", 0.2f, 1f);

        hideMenuAnimator.setDuration(50);
        hideMenuAnimatorScaleY.setDuration(50);

        showMenuAnimator.setDuration(150);
        showMenuAnimatorScaleY.setDuration(150);

        showMenuAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The image is chosen from the menu's state at that moment, so the open and closed
                // icons alternate on each toggle.
                floatingMenu.getMenuIconView().setImageResource(floatingMenu.isOpened() ? R.mipmap.ic_fab_new : R.mipmap.ic_fab_menu);
            }
        });

        iconsAnimationSet.play(hideMenuAnimator).with(hideMenuAnimatorScaleY);
        // Chaining the grow phase after the shrink phase makes the image swap happen while the
        // icon is at its smallest.
        iconsAnimationSet.play(showMenuAnimator).with(showMenuAnimatorScaleY).after(hideMenuAnimator);
        iconsAnimationSet.setInterpolator(new OvershootInterpolator(2));

        floatingMenu.setIconToggleAnimatorSet(iconsAnimationSet);
        floatingMenu.setClosedOnTouchOutside(true);

        newFab = (FloatingActionButton) findViewById(R.id.menu_new);
        trendingFab = (FloatingActionButton) findViewById(R.id.menu_trending);
        nearbyFab = (FloatingActionButton) findViewById(R.id.menu_nearby);

        floatingMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingMenu.toggle(true);
            }
        });

        newFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingMenu.close(true);
                // The trailing "f" matches the suffix onCreate appends to the intent's search
                // type.
                searchType = "newf";
                restartSearch();
            }
        });

        trendingFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingMenu.close(true);
                searchType = "trendingf";
                restartSearch();
            }
        });

        nearbyFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingMenu.close(true);
                // buildNearbyPath then replaces this value with the full country path.
                searchType = "nearbyf";
                buildNearbyPath();
                restartSearch();
            }
        });
    }

    /**
     * The name and code arrays are indexed by the same row, so both resources must have the same
     * length and order. A chosen row applies the same steps as restartSearch, except that
     * newEntryCount is left as it is.
     */
    private void showCountryPicker() {
        String countryList[] = getResources().getStringArray(R.array.country_name);
        final String countryCodes[] = getResources().getStringArray(R.array.country_alpha2code);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Country");

        builder.setSingleChoiceItems(countryList, selectedCountryIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                countryCode = countryCodes[which];
                buildNearbyPath();
                selectedCountryIndex = which;
                // Redraws the menu so the title shows the newly chosen country code.
                invalidateOptionsMenu();

                dialog.cancel();

                // Detaching first stops the old country's query from adding rows to the shared
                // users list after it has been cleared.
                if (activeQuery != null) {
                    activeQuery.removeEventListener(childEventListener);
                    if (valueEventListener != null)
                        activeQuery.removeEventListener(valueEventListener);
                }

                // onServiceBound queries databaseReference, so the new path must be set before
                // calling it.
                databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(serverUrl + searchType);
                onServiceBound();
                // Counters restart so that the new query's first page isn't treated as live
                // additions.
                loadedCount = 0;
                pendingEntries = 0;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }


    /**
     * Detaches the old listeners, points databaseReference at serverUrl plus the current
     * searchType, reloads, zeroes the counters and redraws the menu so the title follows the new
     * type.
     */
    private void restartSearch() {

        if (activeQuery != null) {
            activeQuery.removeEventListener(childEventListener);
            if (valueEventListener != null)
                activeQuery.removeEventListener(valueEventListener);
        }

        newEntryCount = 0;
        databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(serverUrl + searchType);
        onServiceBound();
        loadedCount = 0;
        pendingEntries = 0;
        invalidateOptionsMenu();

    }

    /**
     * Overrides the XmppActivity hook and is also called directly here to re-run the query. It
     * clears the list, picks an account, then attaches a child listener and, for nearby and
     * profileliked paths, a one-shot value listener.
     */
    @Override
    void onServiceBound() {

        emptyView.setText("Loading users list..");
        loading = true;

        prepareSearch();

        /*
        * Get the list of all users from firebase database
        * */

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared on the UI thread because the adapter and the list it draws from are
                // touched there.
                getUsers().clear();
                getAdapter().clear();
            }
        });

        final Account account;
        // With the default server value "abc.com" a guest account is built locally; otherwise the
        // first account of the connection service is used, so at least one account must exist.
        final String server = Global.getSharedPreference(getApplicationContext()).preferences.getString("XMPP_SERVER", "abc.com");

        if (server.equals("abc.com")) {
            /*
            * With the default server, create a dummy account
            * */

            Jid dummyJid;
            try {
                dummyJid = Jid.fromString("guest" + "@" + server);
            } catch (InvalidJidException e) {
                // An invalid JID ends the load before any listener is attached, leaving the empty
                // view on its loading text.
                return;
            }

            account = new Account(dummyJid.toBareJid(), "");
            account.setOption(0, true);
            account.setOption(3, true);
            account.setOption(2, false);

        } else
            account = connectionService.getAccounts().get(0);

        // The initial delivery holds the last pageSize children in key order; children added later
        // are then reported one by one.
        activeQuery = databaseReference.limitToLast(pageSize);

        childEventListener = activeQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChild) {
                // Each child is mapped onto the fields of FirebaseUser (id, name, fbId, ge, url).
                FirebaseUser user = snapshot.getValue(FirebaseUser.class);

                String id = user.id;

                // Counted before the JID and filter checks, so skipped children still advance the
                // count toward pageSize.
                loadedCount++;

                Jid jid = null;
                try {
                    jid = Jid.fromString(user.id + "@" + server);
                } catch (InvalidJidException e) {
                    e.printStackTrace();
                    return;
                }

                final Contact contact = account.getRoster().getContact(jid);
                contact.setDisplayName(user.name);

                String facebookId = user.fbId;

                if (facebookId != null && !facebookId.equals(""))
                    contact.setFacebookId(facebookId);

                // For nearby paths the label shows the chosen country and ge becomes the filter
                // code; otherwise ge is the label and the filter is cleared. With a null ge both
                // keep their previous values.
                if (user.ge != null) {

                    if (searchType.startsWith("nearby")) {
                        contact.setLabel(countryCode);
                        contact.setFilterCode(user.ge);
                    } else {
                        contact.setLabel(user.ge);
                        contact.setFilterCode(null);
                    }
                }

                contact.lastSeen.time = parseProfileId(snapshot.getKey());
                contact.setProfilePictureUrl(user.url);

                boolean inRoster = false;
                // Contacts already stored in the local database are excluded from every list
                // except profileliked ones.
                inRoster = connectionService.databaseBackend.hasContact(jid.toString());

                // Profileliked lists show every contact not yet present, including stored and
                // blocked ones; the other lists also skip those two kinds.
                if (!searchType.startsWith("profileliked")) {

                    if (!getUsers().contains(contact) && !inRoster && !contact.isBlocked()) {


                        // Reverse, append, reverse inserts at index 0: [B, A] becomes [A, B], then
                        // [A, B, C], then [C, B, A], so the latest delivered child is shown first.
                        Collections.reverse(getUsers());
                        getUsers().add(contact);
                        Collections.reverse(getUsers());

                        // Posted to the UI thread so the adapter redraws there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                getAdapter().notifyDataSetChanged();
                            }
                        });

                        // Example with pageSize 40: children 1 to 40 leave newEntryCount at 0, and
                        // the 41st, a live addition, sets it to 1.
                        if (newEntryCount == 0) {
                            if (loadedCount > pageSize) {
                                newEntryCount++;
                            }
                        }

                        // The banner appears only for live additions while the user is scrolled
                        // below the first row; at the top, new rows are already visible.
                        if (firstVisibleItem > 0 && loadedCount > pageSize) {
                            pendingEntries++;
                            showNewEntriesBanner(bannerClickListener);
                        }

                    }
                } else {
                    if (!getUsers().contains(contact)) {

                        Collections.reverse(getUsers());
                        getUsers().add(contact);
                        Collections.reverse(getUsers());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                getAdapter().notifyDataSetChanged();
                            }
                        });

                        if (newEntryCount == 0) {
                            if (loadedCount > pageSize) {
                                newEntryCount++;
                            }
                        }

                        if (firstVisibleItem > 0 && loadedCount > pageSize) {
                            pendingEntries++;
                            showNewEntriesBanner(bannerClickListener);
                        }

                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChild) {

            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChild) {

            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {

                // The message is visible only while the list is empty, since this view is the
                // list's empty view.
                emptyView.setText(firebaseError.getMessage());

            }
        });


        // The value listener only reports an empty result: it sets a message when the path has no
        // data and then detaches itself, so it acts on the first onDataChange only.
        if (searchType.startsWith("nearby") || searchType.startsWith("profileliked")) {

            valueEventListener = activeQuery.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.getValue() == null) {
                        if (searchType.startsWith("profileliked")) {
                            emptyView.setText("Not enough data to display.");
                        } else
                            emptyView.setText("Users not found for selected country.");
                    }

                    if (activeQuery != null && valueEventListener != null)
                        activeQuery.removeEventListener(valueEventListener);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * An open floating menu consumes the back press; profileliked lists also finish explicitly
     * after the default handling.
     */
    @Override
    public void onBackPressed() {
        if (floatingMenu != null && floatingMenu.isOpened()) {
            floatingMenu.close(true);
        } else {
            super.onBackPressed();
            if (searchType.startsWith("profileliked"))
                this.finish();
        }
    }

    /**
     * Requires the "searchType" extra: "profileliked..." values are used as given, while others
     * get an "f" suffix, so "trending" becomes "trendingf" and "nearby" is expanded to a country
     * path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_list);

        listView = (ListView) findViewById(R.id.contacts_list);
        listView.setFastScrollEnabled(true);

        emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setText("Loading users list..");
        listView.setEmptyView(emptyView);

        adapter = new ContactListAdapter(this, getUsers());
        listView.setAdapter(adapter);

        String searchTypeWithoutF = getIntent().getStringExtra("searchType");

        if (searchTypeWithoutF.startsWith("profileliked")) {
            getActionBar().setTitle("Likes - " + getIntent().getStringExtra("profileName"));
            searchType = getIntent().getStringExtra("searchType");
        } else {
            searchType = searchTypeWithoutF + "f";
            if (searchTypeWithoutF.startsWith("nearby")) {
                buildNearbyPath();
            }
        }


        // The path is appended directly to this URL, so the URL must end with "/" for the two to
        // join into a valid reference.
        serverUrl = CallService.getDefaultInstance().getServerUrl("firebase", getApplicationContext());

        if (serverUrl == null)
            serverUrl = "https://db.firebase-app.example/";

        databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(serverUrl + searchType);

        newEntriesLayout = (RelativeLayout) findViewById(R.id.new_entries_layout);
        newEntriesText = (TextView) findViewById(R.id.new_entries_text);

        // Tracks the first visible row; reaching the top clears the pending count and hides the
        // banner.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisible, int visibleItemCount, int totalItemCount) {

                firstVisibleItem = firstVisible;
                if (firstVisibleItem == 0) {
                    pendingEntries = 0;
                    if (newEntriesLayout.getVisibility() == View.VISIBLE) {
                        newEntriesLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        setupFabMenu();

    }

    /**
     * Runs again on every invalidateOptionsMenu. The country item is shown only for nearby paths,
     * the add-friend item is hidden on the default server, and the title follows the search type
     * prefix; profileliked matches no prefix and keeps the title set in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_contacts_list, menu);
        MenuItem nearbyMenu = menu.findItem(R.id.nearby_by_country_menu_item);
        nearbyMenu.setVisible(false);

        String server = getPreferences().getString("XMPP_SERVER", "abc.com");

        if (server.equals("abc.com")) {
            MenuItem addFriendMenu = menu.findItem(R.id.add_friend_menu_item);
            addFriendMenu.setVisible(false);
        }

        ActionBar actionBar = getActionBar();

        if (searchType.startsWith("new")) {
            if (actionBar != null)
                actionBar.setTitle(R.string.group_new_people);
        }

        if (searchType.startsWith("trending")) {
            if (actionBar != null)
                actionBar.setTitle(R.string.group_top_trending);
        }

        if (searchType.startsWith("nearby")) {
            if (actionBar != null)
                actionBar.setTitle(getString(R.string.group_nearby) + " - " + countryCode);

            nearbyMenu.setVisible(true);
        }

        // Makes the floating menu visible again, which onPause and onStop hide; onResume triggers
        // this by invalidating the menu.
        if (floatingMenu != null) {
            floatingMenu.close(true);
            floatingMenu.getMenuIconView().setImageResource(R.mipmap.ic_fab_new);
            floatingMenu.setVisibility(View.VISIBLE);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every selection but the country picker, including home, detaches the live listeners
        // first. A country chosen in the picker detaches them itself; a dismissed picker leaves
        // the list live.
        if (activeQuery != null && item.getItemId() != R.id.nearby_by_country_menu_item) {
            activeQuery.removeEventListener(childEventListener);
            if (valueEventListener != null)
                activeQuery.removeEventListener(valueEventListener);
        }

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        // Reached by every item except home, so any other selection restarts the new-entry count.
        newEntryCount = 0;

        if (item.getItemId() == R.id.add_friend_menu_item) {
            // Hides the banner and drops the reference to the hide task; a task already posted
            // still runs later.
            newEntriesLayout.setVisibility(View.INVISIBLE);
            hideBannerTask = null;
            Intent intent = new Intent(getApplicationContext(), PendingInviteContactActivity.class);
            intent.putExtra("multiple", false);
            startActivity(intent);
            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.id.nearby_by_country_menu_item) {
            if (floatingMenu != null)
                floatingMenu.close(true);
            showCountryPicker();
        }
        // Redraws the menu for the remaining items, including the country picker before any choice
        // is made.
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Detaches both listeners so no rows are added while paused, and hides the floating menu
     * without animation.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (activeQuery != null) {
            activeQuery.removeEventListener(childEventListener);
            if (valueEventListener != null)
                activeQuery.removeEventListener(valueEventListener);
        }

        if (floatingMenu != null) {
            floatingMenu.close(false);
            floatingMenu.setVisibility(View.INVISIBLE);
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        invalidateOptionsMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Repeats the detach for the stop case and hides the menu, this time closing it with
     * animation.
     */
    @Override
    public void onStop() {
        super.onStop();


        if (activeQuery != null) {
            activeQuery.removeEventListener(childEventListener);
            if (valueEventListener != null)
                activeQuery.removeEventListener(valueEventListener);
        }

        if (floatingMenu != null) {
            floatingMenu.close(true);
            floatingMenu.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Default hook run at the start of every load; it passes null as the query to the subclass.
     */
    protected void prepareSearch() {
        runSearch(null);
    }

    protected abstract void runSearch(String query);

    public ArrayAdapter<ListEntry> getAdapter() {
        return adapter;
    }

    /**
     * Returns the live list itself, which the adapter and the child listener share.
     */
    public List<ListEntry> getUsers() {
        return users;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Each call shows the banner and restarts a 6-second hide timer by cancelling the previous
     * task. While additions keep arriving, the banner stays up until 6 s after the last one. Only
     * the text reacts to taps, since the layout's listener is cleared.
     */
    protected void showNewEntriesBanner(View.OnClickListener clickListener) {
        newEntriesLayout.setVisibility(View.VISIBLE);
        newEntriesLayout.setOnClickListener(null);

        newEntriesText.setText("New entries! touch to see them");
        newEntriesText.setOnClickListener(null);

        newEntriesText.setOnClickListener(clickListener);

        if (hideBannerTask != null) {
            newEntriesLayout.removeCallbacks(hideBannerTask);
            hideBannerTask = null;
        }

        hideBannerTask = new Runnable() {
            @Override
            public void run() {
                newEntriesLayout.setVisibility(View.INVISIBLE);
            }
        };

        newEntriesLayout.postDelayed(hideBannerTask, 6000); // 6 secs
    }

    /**
     * Scrolls to the top, then hides the banner and cancels its timer on the view's next
     * message-loop pass; the scroll listener also clears the count once the first row is reached.
     */
    private View.OnClickListener bannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            listView.smoothScrollToPosition(0);
            v.post(new Runnable() {
                @Override
                public void run() {

                    if (hideBannerTask != null) {
                        newEntriesLayout.removeCallbacks(hideBannerTask);
                        hideBannerTask = null;
                    }
                    newEntriesLayout.setVisibility(View.INVISIBLE);
                }
            });
            pendingEntries = 0;
        }
    };
}
