/*
 * Shows a grid of user profiles read from a Firebase Realtime Database path built from a search
 * type, an optional interest filter suffix and, for nearby searches, a country segment.
 * onServiceBound loads the newest page with limitToLast and attaches a child listener and a value
 * listener; new and trending lists keep both attached. Children beyond the first page wait in
 * pendingUsers until the new-entries bar is tapped. loadMoreUsers pages backwards from
 * lastLoadedKey with endBefore. The FAB buttons and the country and interest dialogs rewrite
 * searchType with normalizeSearchType (then applyCountryFilter for nearby), zero the paging
 * counters and reload. Banners come from AdMob, with a LevelPlay banner as fallback on no-fill or
 * network errors.
 */
package eu.pelnemex.conversations.ui;

import xmpp.Account;
import xmpp.Contact;
import xmpp.ListEntry;

import app.dialog.BadgeUtils;
import app.dialog.NetworkUtils;

import database.DatabaseBackend;
import adapter.UsersAdapter;
import jid.Jid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.threebytes.FirebaseUser;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.CallService;
import org.bradarex.apprtc.Global;

public class FirebaseGridActivity extends XmppActivity {

    /**
     * Display names in the same order as countryCodeList, both read from resource arrays in
     * onCreate, so a code's index in one gives its name in the other.
     */
    private String[] countryNames;
    // Interface element objects,
    private GridView gridView;
    private Button loadMoreButton;
    /**
     * Backed by usersList, so any edit to that list only reaches the grid after
     * notifyDataSetChanged.
     */
    private ArrayAdapter<ListEntry> usersAdapter;
    TextView emptyView;
    // List holding user profiles
    private final List<ListEntry> usersList = new CopyOnWriteArrayList<>();
    // List holding new entries
    private List<ListEntry> pendingUsers = new ArrayList<>();
    private boolean loading = false;
    /**
     * The pending auto-hide for the new-entries bar, kept so a newer show or a tap on the bar can
     * cancel it before it runs.
     */
    Runnable hideBarTask = null;
    private RelativeLayout newEntriesLayout;
    private TextView newEntriesText;
    /**
     * Static, so shared by every instance of this screen; set to 0 in onCreate, resetFeed and the
     * interest dialog.
     */
    public static int pagePosition = 0;
    /**
     * Key of the oldest entry shown; loadMoreUsers asks for keys before it, and null there means
     * there is nothing to page from.
     */
    private String lastLoadedKey = null;
    // Request Query to Load next batch of users to show
    DatabaseReference userQueryRef;
    DatabaseReference moreUsersQueryRef;
    /**
     * The listeners are kept so removeUserListeners and removeMoreUsersListeners can detach
     * exactly what was attached before a query is rebuilt.
     */
    ChildEventListener userChildListener;
    ChildEventListener moreChildListener;
    ValueEventListener userValueListener;
    ValueEventListener moreValueListener;
    Query userQuery;
    Query moreUsersQuery;
    /**
     * Resolved lazily by applyCountryFilter and kept after that; a choice in the country dialog
     * replaces it.
     */
    private String countryCode = null;
    /**
     * -1 until a country is known; otherwise the index into countryCodeList that the country
     * dialog preselects.
     */
    int selectedCountryIndex = -1;
    /**
     * Count of live entries parked in pendingUsers since the last tap on the new-entries bar.
     */
    private int overflowCount = 0;
    private int firstVisibleItem = 0;
    /**
     * Children received by the current first-page query; 0 or less makes onServiceBound reload,
     * and values above pageSize send new children to pendingUsers.
     */
    private int loadedCount = 0;
    /**
     * Page size for both the first-page and the load-more query.
     */
    private int pageSize = 40;
    /**
     * When false, the next onPause or onStop leaves the live user listener attached and only sets
     * the flag back; when true they detach it.
     */
    boolean returnedFromBackground = true;
    private String databaseUrl;
    /**
     * Database path appended to databaseUrl, such as newf, newfm or nearbyff/country/DE;
     * normalizeSearchType and applyCountryFilter build it.
     */
    private String searchType;
    /**
     * Current banner of each network; a replaced view is destroyed first, and both are destroyed
     * in onDestroy.
     */
    public LevelPlayBannerAdView bannerView = null;
    private AdView adMobBannerView = null;

    FloatingActionMenu fabMenu = null;
    FloatingActionButton newUsersFab;
    FloatingActionButton trendingUsersFab;
    FloatingActionButton nearbyUsersFab;
    private List<String> countryCodeList;
    /**
     * Set when a smooth scroll to the top starts; the scroll listener clears it and snaps to item
     * 0 once scrolling is idle.
     */
    private boolean scrollToTopPending = false;
    /**
     * Preference key for the interest filter: 1 appends f and badges F, 2 appends m and badges M,
     * any other value adds nothing.
     */
    private String selectedFilterKey = "selected_filter";
    /**
     * Cleared when a load-more query returns no value and set again on every feed reset, so the
     * Load more button can reappear.
     */
    private boolean hasMoreUsers = true;

    /**
     * Returns the FirebaseApp named after databaseUrl, creating it on first use from the
     * remote-config app id and API key. getInstance throws while no app of that name exists, which
     * is what sends the first call on to initializeApp; databaseUrl must already be set, as
     * onCreate does.
     */
    private FirebaseApp getFirebaseApp() {
        try {
            return FirebaseApp.getInstance(databaseUrl);
        } catch (Exception e) {
        }
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(XmppConnectionService.remoteConfig.getString("users_list_db_appid"))
                .setApiKey(XmppConnectionService.remoteConfig.getString("users_list_db_apikey"))
                .setDatabaseUrl(databaseUrl)
                .build();
        return FirebaseApp.initializeApp(getApplicationContext(), options, databaseUrl);
    }

    /**
     * Builds the FAB icon animation and wires each menu button; the three feed buttons rewrite
     * searchType and restart the feed, while the invite button opens InviteContactActivity with
     * the multiple extra.
     */
    private void setupFabMenu() {
        fabMenu = (FloatingActionMenu) findViewById(R.id.mainFabMenu);
        // The icon shrinks to 20% in 50 ms, then grows back over 150 ms with an overshoot; the
        // plus icon is swapped in as the growth starts, while the icon is still small.
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);
        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);
        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);
        scaleInX.setDuration(150);
        scaleInY.setDuration(150);
        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                fabMenu.getMenuIconView().setImageResource(R.drawable.ic_plus);
            }
        });
        set.play(scaleOutX).with(scaleOutY);
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));
        fabMenu.setIconToggleAnimatorSet(set);
        fabMenu.setClosedOnTouchOutside(true);// close menu on outside touch

        newUsersFab = (FloatingActionButton) findViewById(R.id.newUsersFab);
        trendingUsersFab = (FloatingActionButton) findViewById(R.id.trendingUsersFab);
        nearbyUsersFab = (FloatingActionButton) findViewById(R.id.nearUsersFab);
        FloatingActionButton inviteUsersFab = (FloatingActionButton) findViewById(R.id.inviteUsersFab);

        // set listeners
        fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle(false) opens or closes the menu without animating its items.
                fabMenu.toggle(false);
            }
        });

        newUsersFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fabMenu.close(false);
                // The base value is set first and normalizeSearchType then adds the filter suffix,
                // e.g. newf with filter 2 becomes newfm.
                searchType = "newf";
                normalizeSearchType();
                resetFeed();
            }
        });
        trendingUsersFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fabMenu.close(false);
                searchType = "trendingf";
                normalizeSearchType();
                resetFeed();
            }
        });
        nearbyUsersFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fabMenu.close(false);
                searchType = "nearbyf";
                normalizeSearchType();
                // The country segment must be added after normalizeSearchType, which strips any
                // earlier one; applyCountryFilter also detaches the old listeners before resetFeed
                // reloads.
                applyCountryFilter();
                resetFeed();
            }
        });
        inviteUsersFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fabMenu.close(false);
                Intent intent = new Intent(getApplicationContext(), InviteContactActivity.class);
                intent.putExtra("multiple", true);
                startActivity(intent);
            }
        });
    }

    /**
     * Appends the country segment to searchType and detaches both query listeners. A null
     * countryCode is filled from CallService, falling back to the device locale country when it
     * reports ZZ, and the dialog index is set if none was chosen. An existing segment is not
     * stripped, so callers run normalizeSearchType first; e.g. nearbyf with code DE becomes
     * nearbyf/country/DE.
     */
    private void applyCountryFilter() {
        if (countryCode == null) {
            countryCode = CallService.getDefaultInstance().getUserCountryCode(getApplicationContext());
            if (countryCode.equals("ZZ")) {
                countryCode = getResources().getConfiguration().locale.getCountry();
            }
            if (selectedCountryIndex == -1) {
                int countryCodeIndex = countryCodeList.indexOf(countryCode);
                if (countryCodeIndex > -1) {
                    selectedCountryIndex = countryCodeIndex;
                }
            }
        }
        searchType = searchType + "/country/" + countryCode;
        removeUserListeners();
        removeMoreUsersListeners();
    }

    /**
     * Maps an adapter position to its child view: with first visible position 10, position 12 is
     * child 2. Returns null when the position is not on screen, since only visible rows have child
     * views.
     */
    public static View getViewAtPosition(AdapterView adapterView, int position) {
        final int index = position - adapterView.getFirstVisiblePosition();
        if (index >= 0 && index < adapterView.getChildCount()) {
            return adapterView.getChildAt(index);
        } else {
            return null;
        }
    }

    /**
     * Lets the user pick the country for the nearby feed, preselecting selectedCountryIndex, where
     * -1 leaves no item checked.
     */
    private void showCountryDialog() {
        final String[] countriesName = getResources().getStringArray(R.array.countries_name);
        final String[] countriesCode = getResources().getStringArray(R.array.countries_code);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Country");
        builder.setSingleChoiceItems(countriesName, selectedCountryIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The new code is set before applyCountryFilter, so its lazy lookup is skipped and
                // the chosen country goes into the path.
                countryCode = countriesCode[which];
                normalizeSearchType();
                applyCountryFilter();
                selectedCountryIndex = which;
                invalidateOptionsMenu();
                returnedFromBackground = true;
                dialog.cancel();
                // Clear variables
                loadedCount = 0;
                overflowCount = 0;
                hasMoreUsers = true;
                // Loads a fresh AdMob banner, destroying the current one.
                loadAds();
                // loadedCount was zeroed above, so this reloads the first page for the new path.
                onServiceBound();
            }
        });
        builder.create().show();
    }

    /**
     * Lets the user choose an interest filter, stored under selectedFilterKey as the option index
     * plus one, and reloads the feed with the new suffix.
     */
    private void showInterestDialog() {
        final String[] filterOptionsNames = getResources().getStringArray(R.array.interestin_options);
        String[] filterOptionsCodes = getResources().getStringArray(R.array.filter_codes);
        // The stored value is the option index plus one, so it is shifted back for the
        // preselection; with nothing stored the default 3 preselects option 2, and a stored 0
        // preselects option 0.
        long last = getPreferences().getLong(selectedFilterKey, 3);

        int defValue;
        if (last > 0) {
            defValue = (int)last - 1;
        } else {
            defValue = (int)last;
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Interested In");
        builder.setSingleChoiceItems(filterOptionsNames, defValue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Option 0 stores 1 and option 1 stores 2, the values normalizeSearchType maps to
                // the f and m suffixes; higher options add no suffix.
                final long selectedIndex = which + 1;
                // p_interestin is only overwritten when it already holds a nonzero value.
                if (selectedIndex > -1 && getPreferences().getLong("p_interestin", 0) != 0) {
                    getPreferences().edit().putLong("p_interestin", selectedIndex).apply();
                }
                getPreferences().edit().putLong(selectedFilterKey, selectedIndex).apply();
                // Clear variables
                if (userQuery != null) {
                    // The live query is detached before the path changes, so no child of the old
                    // path is added after the reset.
                    userQuery.removeEventListener(userChildListener);
                    if (userValueListener != null)
                        userQuery.removeEventListener(userValueListener);
                }
                // Request server with new filter selection
                // Check search types
                normalizeSearchType();
                // If search type is near by, append the country to the search path
                if (searchType.startsWith("nearby")) {
                    applyCountryFilter();
                }
                invalidateOptionsMenu();
                dialog.cancel();
                // Query and paginate users
                userQueryRef = FirebaseDatabase.getInstance(getFirebaseApp())
                        .getReferenceFromUrl(databaseUrl + searchType);
                // Clear variables
                loadedCount = 0;
                overflowCount = 0;
                hasMoreUsers = true;
                pagePosition = 0;
                // With loadedCount zeroed, onServiceBound rebuilds userQueryRef and the query from
                // the new searchType.
                onServiceBound();
            }
        });
        builder.create().show();
    }

    /**
     * Loads an AdMob banner when remote config names GOOGLE as the network; otherwise nothing is
     * shown from here. Each call destroys the previous banner first, and the new one is placed
     * into adPlaceHolderGrid only once it has loaded.
     */
    private void loadAds() {
        if (XmppConnectionService.remoteConfig  != null  && XmppConnectionService.remoteConfig.getString("native_ads_network").equals("GOOGLE")) {
            AdSize adSize = AdSize.BANNER;
            // The banner of an earlier load is destroyed before a new one replaces it.
            if (adMobBannerView != null) {
                adMobBannerView.destroy();
            }
            final AdView adView = adMobBannerView = new AdView(this);
            adView.setAdSize(adSize);
            adView.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            String msg = loadAdError.getMessage();
                            int error_code = loadAdError.getCode();
                            // Only no-fill and network errors fall back to a LevelPlay banner, and
                            // only while the ironsource flag in Global is on; other error codes
                            // leave the slot as it is.
                            switch (error_code) {
                                case AdRequest.ERROR_CODE_NO_FILL:
                                case AdRequest.ERROR_CODE_MEDIATION_NO_FILL:
                                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                                    if (Global.ironsource_banner_enabled) {
                                        initLevelPlayBanner(FirebaseGridActivity.this);
                                    }
                                    break;
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            String adStatus = (adView.isCollapsible() ? "" : "not ") + "collapsible.";
                            String.format("The last loaded banner is %s", adStatus);
                            // A load that finishes after the screen began closing is not attached.
                            if (!FirebaseGridActivity.this.isFinishing()) {
                                FrameLayout adLayout = (FrameLayout) FirebaseGridActivity.this.findViewById(R.id.adPlaceHolderGrid);
                                adLayout.setVisibility(View.VISIBLE);
                                // Clears whatever banner was in the placeholder, so one banner
                                // view is shown at a time.
                                adLayout.removeAllViews();
                                adLayout.addView(adView);
                            }
                        }
                    });
            return;
        }
    }

    /**
     * Detaches both listeners from the first-page query; each is checked for null, so calling this
     * before any query exists does nothing.
     */
    private void removeUserListeners() {
        if (userQuery != null && userChildListener != null) {
            userQuery.removeEventListener(userChildListener);
        }
        if (userQuery != null && userValueListener != null) {
            userQuery.removeEventListener(userValueListener);
        }
    }

    /**
     * The same for the load-more query; called before a query is rebuilt so no listener stays on a
     * stale query.
     */
    private void removeMoreUsersListeners() {
        if (moreUsersQuery != null && moreChildListener != null) {
            moreUsersQuery.removeEventListener(moreChildListener);
        }
        if (moreUsersQuery != null && moreValueListener != null) {
            moreUsersQuery.removeEventListener(moreValueListener);
        }
    }

    /**
     * Restarts the feed for the current searchType: detaches the live query, zeroes the paging
     * counters so onServiceBound takes its reload branch, and refreshes the banner and menu.
     * Callers set searchType first.
     */
    private void resetFeed() {
        // Clear active Query
        if (userQuery != null) {
            userQuery.removeEventListener(userChildListener);
            if (userValueListener != null)
                userQuery.removeEventListener(userValueListener);
        }
        pagePosition = 0;
        loadedCount = 0;
        overflowCount = 0;
        hasMoreUsers = true;
        this.loadAds();
        returnedFromBackground = true;
        invalidateOptionsMenu();
        this.onServiceBound();
    }

    /**
     * Cuts any filter suffix or country segment back to the base path (trendingf, nearbyf or newf)
     * and appends the filter suffix from preferences, where 1 adds f and 2 adds m; e.g.
     * nearbyfm/country/DE with filter 1 becomes nearbyff. profileliked paths are left untouched,
     * and a path with none of the three prefixes keeps its text but still gets the suffix.
     */
    private void normalizeSearchType() {
        if (!searchType.startsWith("profileliked")) {
            // Reset search type to its base value
            if (searchType.startsWith("trending")) {
                searchType = "trendingf";
            } else if (searchType.startsWith("nearby")) {
                searchType = "nearbyf";
            } else if (searchType.startsWith("new")) {
                searchType = "newf";
            }
            // Append filter to search type
            long last = getPreferences().getLong(selectedFilterKey, 0);
            if (last == 1) {
                searchType += "f";
            } else if (last == 2) {
                searchType += "m";
            }
        }
    }


    /**
     * Moves pendingUsers to the top of usersList and redraws. Each entry is inserted at index 0 in
     * turn, so pending [A, B] ends up as B, A ahead of the earlier entries, the same newest-first
     * order as the live feed.
     */
    private void moveNewUsersToList() {
        List<ListEntry> newUsers = getPendingUsers();
        for (ListEntry newItem : newUsers) {
            getUsersList().add(0, newItem);
        }
        // Clear list
        (getPendingUsers()).clear();
        getUsersAdapter().notifyDataSetChanged();
    }

    /**
     * Sends a friend request to a grid contact and marks its tile Sent. Stops early when
     * showRewardDialog(false) returns true, or when the contact's localpart without its first two
     * characters equals this user's id. Otherwise it bumps the inviteCount preference, stores
     * friend status 0 locally, sends the request through connectionService, then updates the label
     * and menu on the UI thread.
     */
    public void sendInviteRequest(final Contact contact, final int adapterIndex) {
        if (showRewardDialog(false)) {
            return;
        }

        if(contact.getJid().toBareJid().getLocalpart().toString().substring(2).equals(CallService.getDefaultInstance().getUserId(getApplicationContext()))) {
            Toast.makeText(getApplicationContext(), "Oops, looks you are inviting yourself!!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Increment invite count
        Integer inviteCount = getPreferences().getInt("inviteCount", 0);
        inviteCount++;
        getPreferences().edit().putInt("inviteCount", inviteCount).apply();
        DatabaseBackend.getInstance(getApplicationContext()).updateFriendStatus(contact, "0");
        connectionService.sendFriendRequest(contact.getDisplayName(), contact.getJid().toBareJid(), false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Friend request sent to " + contact.getDisplayName(), Toast.LENGTH_SHORT).show();
                // If adapterIndex no longer points to a Contact in usersList, the exception is
                // swallowed and only the toast and redraw happen.
                try {
                    ((Contact) getUsersList().get(adapterIndex)).setLabel("Sent");
                } catch (Exception e) { }
                invalidateOptionsMenu();
                getUsersAdapter().notifyDataSetChanged();
            }
        });
    }

    public ArrayAdapter<ListEntry> getUsersAdapter() {
        return this.usersAdapter;
    }

    public List<ListEntry> getUsersList() {
        return this.usersList;
    }

    public List<ListEntry> getPendingUsers() {
        return this.pendingUsers;
    }

    /**
     * Shows a LevelPlay banner, initializing the SDK first if needed. Without init it starts
     * LevelPlay.init on a new thread and returns; on success LevelPlayInitCallback sets the shared
     * flag and calls this method again, which then takes the banner branch. That branch destroys
     * any earlier banner, builds a new one with a listener and loads it.
     */
    public void initLevelPlayBanner(Activity activity) {
        // Initialization
        if (!CallActivity.levelPlayInitialized) {
            new Thread(() -> {
                List<LevelPlay.AdFormat> legalAdFormats = Arrays.asList(
                        LevelPlay.AdFormat.INTERSTITIAL, LevelPlay.AdFormat.BANNER
                );

                LevelPlayInitRequest initRequest =
                        new LevelPlayInitRequest.Builder(XmppConnectionService.remoteConfig.getString("ironsource_api_key"))
                        .withUserId(CallService.getDefaultInstance().getUserId(activity.getApplicationContext())).build();
                LevelPlayInitListener listener = new LevelPlayInitCallback(FirebaseGridActivity.this, activity);

                LevelPlay.init(activity.getApplicationContext(), initRequest, listener);
            }).start();
            return;
        }
        else {
            // build a banner ad view, destroying the one of an earlier load
            if (bannerView != null) {
                bannerView.destroy();
            }
            LevelPlayAdSize adSize = LevelPlayAdSize.BANNER;

            LevelPlayBannerAdView.Config config = new LevelPlayBannerAdView.Config.Builder()
                    .setAdSize(adSize)
                    .build();

            bannerView = new LevelPlayBannerAdView(activity.getApplicationContext(), "YOUR_LEVELPLAY_BANNER_AD_UNIT_ID", config);
            // set the ad listener
            bannerView.setBannerListener(new LevelPlayBannerAdViewListener() {
                @Override
                public void onAdClicked(LevelPlayAdInfo adInfo) {
                    LevelPlayBannerAdViewListener.super.onAdClicked(adInfo);
                }

                @Override
                public void onAdCollapsed(LevelPlayAdInfo adInfo) {
                    LevelPlayBannerAdViewListener.super.onAdCollapsed(adInfo);
                }

                @Override
                public void onAdDisplayFailed(LevelPlayAdInfo adInfo, LevelPlayAdError levelPlayAdError) {
                    LevelPlayBannerAdViewListener.super.onAdDisplayFailed(adInfo, levelPlayAdError);
                }

                @Override
                public void onAdDisplayed(LevelPlayAdInfo adInfo) {
                    LevelPlayBannerAdViewListener.super.onAdDisplayed(adInfo);
                }

                @Override
                public void onAdExpanded(LevelPlayAdInfo adInfo) {
                    LevelPlayBannerAdViewListener.super.onAdExpanded(adInfo);
                }

                @Override
                public void onAdLeftApplication(LevelPlayAdInfo adInfo) {
                    LevelPlayBannerAdViewListener.super.onAdLeftApplication(adInfo);
                }

                // A failed load destroys and drops the banner; the placeholder keeps whatever it
                // showed before.
                @Override
                public void onAdLoadFailed(LevelPlayAdError adError) {
                    if (bannerView != null) {
                        bannerView.destroy();
                    }
                    bannerView = null;
                    String errorMessage = adError.getErrorMessage();
                }

                // Places the loaded banner centred in adPlaceHolderGrid, replacing any earlier
                // child there.
                @Override
                public void onAdLoaded(LevelPlayAdInfo adInfo) {
                    String adNetwork = adInfo.getAdNetwork();

                    FrameLayout adLayout = activity.findViewById(R.id.adPlaceHolderGrid);
                    adLayout.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.gravity = Gravity.CENTER;

                    if (adLayout.getChildCount() > 0) {
                        adLayout.removeAllViews(); /* Remove previously added banner view */
                    }
                    // bannerView is checked because a failed load sets it to null.
                    if (bannerView != null) {
                        adLayout.addView(bannerView, params);
                    }
                }
            });

            /* call loadAd() to load the banner ad */
            bannerView.loadAd();
        }
    }

    /**
     * Shows the new-entries bar with the given tap handler and schedules it to hide after 6000 ms.
     * It returns at once while the bar is visible, so repeated calls neither restart the timer nor
     * replace the handler. Any earlier hide task is removed first, so one is pending at a time.
     */
    protected void showNewEntriesBar(View.OnClickListener clickListener) {
        if (newEntriesLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        newEntriesLayout.setVisibility(View.VISIBLE);
        newEntriesLayout.setOnClickListener(null);
        newEntriesText.setText("New entries! touch to see them");
        newEntriesText.setOnClickListener(null);
        newEntriesText.setOnClickListener(clickListener);
        // Drop the previous hide task
        if (hideBarTask != null) {
            newEntriesLayout.removeCallbacks(hideBarTask);
            hideBarTask = null;
        }
        // Show and close the new entries bar task
        hideBarTask = new Runnable() {
            public void run() {
                if (newEntriesLayout.getVisibility() == View.VISIBLE) {
                    newEntriesLayout.setVisibility(View.GONE);
                }
            }
        };
        newEntriesLayout.postDelayed(hideBarTask, 6000);
    }

    /**
     * Tap on the new-entries bar: merges pendingUsers into the grid, scrolls to the top, hides the
     * bar on a later message-queue pass while cancelling its timer, and restarts the overflow
     * count.
     */
    private View.OnClickListener newEntriesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FirebaseGridActivity.this.moveNewUsersToList();
            scrollListToPosition(gridView, 0);
            // Hide bar
            v.post(new Runnable() {
                @Override
                public void run() {
                    if (FirebaseGridActivity.this.hideBarTask != null) {
                        FirebaseGridActivity.this.newEntriesLayout.removeCallbacks(FirebaseGridActivity.this.hideBarTask);
                        FirebaseGridActivity.this.hideBarTask = null;
                    }
                    FirebaseGridActivity.this.newEntriesLayout.setVisibility(View.GONE);
                }
            });
            FirebaseGridActivity.this.overflowCount = 0;
        }
    };

    /**
     * Scrolls smoothly to position unless it is already placed. The scroll is skipped when that
     * item is on screen with its top at exactly 0, or with a positive top while the list cannot
     * scroll further down; otherwise, including when the item is off screen, it posts the scroll
     * and sets scrollToTopPending. The scroll listener then selects item 0 once idle, which
     * matches the one caller here, passing 0.
     */
    public void scrollListToPosition(final AbsListView listView, final int position) {
        final View listViewItem = getViewAtPosition(listView, position);
        if (listViewItem == null || ((listViewItem.getTop() != 0) && !((listViewItem.getTop() > 0) && !listView.canScrollVertically(1)))) {
            scrollToTopPending = true;
            // Smoothly scroll to this view
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollToPositionFromTop(position, 0);
                }
            });
        }
    }

    /**
     * Loads the first page of the current searchType when loadedCount is 0 or less; otherwise the
     * grid is left as it is. It clears the lists, picks the account whose roster turns user ids
     * into contacts, rebuilds the query as the last pageSize entries of the path, and attaches a
     * child listener that builds contacts plus a value listener that updates the screen.
     */
    @Override
    void onServiceBound() {
        if (loadedCount <= 0) {
            moveNewUsersToList(); // Move pending items to live list
            emptyView.setText("Loading users list..");
            lastLoadedKey = null;
            loading = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getUsersList().clear();
                    getPendingUsers().clear();
                    usersAdapter.clear();
                }
            });
            // With the server preference at its default, a local Account for the dvtemp localpart
            // is built with an empty password and fixed options; otherwise the first account of
            // connectionService is used, so that list must not be empty.
            final String server = Global.getSharedPreference(getApplicationContext()).preferences.getString("XMPP_SERVER", "abc.com");
            Account account;
            if (server.equals("abc.com")) {
                Jid jid;
                try {
                    jid = Jid.fromString("dvtemp@" + server);
                } catch (final InvalidJidException e) {
                    return;
                }
                account = new Account(jid.toBareJid(), "");
                account.setOption(0, true);
                account.setOption(3, true);
                account.setOption(2, false);
            } else {
                account = connectionService.getAccounts().get(0);
            }
            final Account capturedAccount = account;
            // Remove previous event listeners (if any)
            removeUserListeners();
            removeMoreUsersListeners();
            userQueryRef = FirebaseDatabase.getInstance(getFirebaseApp()).getReferenceFromUrl(databaseUrl + searchType);
            // limitToLast keeps the query live: when a new entry joins the path the child listener
            // receives it, and loadedCount goes past pageSize.
            userQuery = userQueryRef.limitToLast(pageSize);
            userChildListener = userQuery.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(final DataSnapshot snapshot, String previousChildName) {
                    if (snapshot == null || snapshot.getChildrenCount() == 0) {
                        emptyView.setText("Not enough data to display.");
                        // Remove event listeners
                        removeUserListeners();
                        removeMoreUsersListeners();
                        return;
                    }
                    // Each child is handled in turn as it arrives, so the newest ends up first and
                    // the first child (the oldest) gives lastLoadedKey.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final FirebaseUser fbUser = snapshot.getValue(FirebaseUser.class);
                            final String user = fbUser.id;
                            // Save lastLoadedKey on first iteration
                            if (loadedCount == 0) {
                                lastLoadedKey = snapshot.getKey();
                            }
                            // Increment item count for pagination
                            loadedCount++;
                            Jid userJid = null;
                            try {
                                userJid = Jid.fromString(fbUser.id + "@" + server);
                            } catch (final InvalidJidException ex) {
                                ex.printStackTrace();
                                return;
                            }
                            // The roster contact for this JID is filled in from the database entry
                            // before it is shown.
                            final Contact friend = capturedAccount.getRoster().getContact(userJid);
                            friend.setDisplayName(fbUser.name);
                            // Check profile data
                            String profilePicUrl = fbUser.url;

                            if (profilePicUrl != null) {
                                friend.setProfilePictureUrl(profilePicUrl);
                            }
                            final String fbUserId = fbUser.fbId;

                            final String country_code_or_country = fbUser.ge;
                            // In nearby paths ge is kept as filter code and label, and the profile
                            // country shown is the selected countryCode.
                            if (country_code_or_country != null) {
                                if (searchType.startsWith("nearby")) {
                                    // CountryCode will only be set if search type is with filter attached
                                    friend.setCountry(countryCode);
                                    // Save filter code
                                    friend.setFilterCode(country_code_or_country);
                                    friend.setLabel(country_code_or_country);
                                } else {
                                    friend.setCountry(country_code_or_country);
                                    // Don't save anything to filter code
                                    friend.setFilterCode(null);
                                    // Outside nearby, ge is a country code. The label is the
                                    // matching name, because countryNames and countryCodeList are
                                    // parallel arrays.
                                    int countryCodeIndex = countryCodeList.indexOf(country_code_or_country);
                                    if (countryCodeIndex > -1) {
                                        friend.setLabel(countryNames[countryCodeIndex]);
                                    }
                                }
                            }
                            // Set timestamp
                            friend.lastSeen.time = parseProfileId(snapshot.getKey());
                            if (fbUserId != null && !fbUserId.equals("")) {
                                friend.setFacebookId(fbUserId);
                            }
                            // A contact already in the local database gets its stored picture URL
                            // refreshed and the label Sent, which replaces the country label set
                            // above.
                            boolean exists = connectionService.databaseBackend.hasContact(userJid.toString());
                            // Check if profile picture changed
                            if (exists && fbUser.url != null) {
                                connectionService.databaseBackend.updateProfilePicture(userJid.toString(), fbUser.url);
                            }
                            // Call invite sent
                            if (exists) {
                                friend.setLabel("Sent");
                            }
                            // Hidden contacts are skipped except in profileliked lists. Up to
                            // pageSize entries go straight to the top of the grid; from the 41st
                            // on (loadedCount above 40) they wait in pendingUsers and
                            // overflowCount counts them.
                            if (searchType.startsWith("profileliked") || !friend.isHidden()) {
                                if (loadedCount > pageSize) {
                                    // Add to new entries list
                                    overflowCount++;
                                    (getPendingUsers()).add(friend);
                                } else {
                                    // Add to existing users
                                    getUsersList().add(0, friend);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getUsersAdapter().notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }
                    }).run();
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    emptyView.setText(databaseError.getMessage());
                }
            });
            // Redraws the grid, shows the new-entries bar once more than pageSize children have
            // arrived, and reports an empty path with a message that depends on the list type.
            userValueListener = userQuery.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loadedCount > pageSize) {
                                // Show new entries bar
                                showNewEntriesBar(newEntriesClickListener);
                            }
                            getUsersAdapter().notifyDataSetChanged();
                        }
                    });
                    if (dataSnapshot.getValue() == null) {
                        if (searchType.startsWith("profileliked")) {
                            emptyView.setText("Not enough data to display.");
                        } else {
                            emptyView.setText("Users not found for selected country.");
                        }
                    }
                    // Detaching here stops further updates for nearby and profileliked lists, so
                    // of the lists here only new and trending keep receiving entries and can fill
                    // pendingUsers.
                    if (searchType.startsWith("nearby") || searchType.startsWith("profileliked")) {
                        removeUserListeners();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    /**
     * Loads the next older page below the current entries. It first runs the reward-ad steps, then
     * gives up with a toast and hides the button when there is no lastLoadedKey or no account. The
     * button reads Loading until the value listener hides it.
     */
    public void loadMoreUsers(View v) {
        loadRewardAd();
        showRewardDialog(false);
        if (XmppConnectionService.remoteConfig.getBoolean("reward_video_feature_enable")) {
            invalidateOptionsMenu();
        }
        if (lastLoadedKey == null || connectionService.getAccounts().size() == 0) {
            Toast.makeText(this, "No more users to load", Toast.LENGTH_SHORT).show();
            loadMoreButton.setVisibility(View.GONE);
            return;
        }
        loadMoreButton.setText("Loading....");
        loadMoreButton.setClickable(false);
        // JIDs for this page use the account's domain rather than the server preference used by
        // onServiceBound.
        Account account_local = connectionService.getAccounts().get(0);
        final String domain = account_local.getJid().getDomainpart();
        // Remove event listeners
        removeUserListeners();
        removeMoreUsersListeners();
        // Paginate
        moreUsersQueryRef = FirebaseDatabase.getInstance(getFirebaseApp()).getReferenceFromUrl(databaseUrl + searchType);
        // With lastLoadedKey k, endBefore(k).limitToLast(40) returns the 40 highest keys below k,
        // the page right under the oldest shown entry.
        moreUsersQuery = moreUsersQueryRef.orderByKey().endBefore(lastLoadedKey).limitToLast(pageSize);
        // insertIndex is fixed at the list size when the listener is made, and every child goes in
        // at that same index. Children arrive in ascending key order, so each newer one pushes the
        // earlier ones down: with size 40 and keys k1 < k2 < k3 the tail becomes k3, k2, k1,
        // keeping newest first.
        moreChildListener = moreUsersQuery.addChildEventListener(new ChildEventListener() {
            // Hold position to use with next insert iteration
            int insertIndex = FirebaseGridActivity.this.getUsersList().size();

            public void onCancelled(DatabaseError databaseError) {
                databaseError.getMessage();
            }

            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                final FirebaseUser fbUser = snapshot.getValue(FirebaseUser.class);
                final String user = fbUser.id;
                // Save previousChildName to keep track of previous loaded item
                if (previousChildName == null) {
                    // previousChildName is null only for the first child in query order, the
                    // oldest key of this page, so the next page starts below it.
                    lastLoadedKey = snapshot.getKey();
                }
                Jid userJid = null;
                try {
                    userJid = Jid.fromString(fbUser.id + "@" + domain);
                } catch (final InvalidJidException ex) {
                    ex.printStackTrace();
                    return;
                }
                final Contact friend = account_local.getRoster().getContact(userJid);
                friend.setDisplayName(fbUser.name);
                // Check profile data
                String profilePicUrl = fbUser.url;

                if (profilePicUrl != null) {
                    friend.setProfilePictureUrl(profilePicUrl);
                }
                final String fbUserId = fbUser.fbId;

                final String country_code_or_country = fbUser.ge;
                if (country_code_or_country != null) {
                    if (searchType.startsWith("nearby")) {
                        // CountryCode will only be set if search type is with gender filter attached
                        friend.setCountry(countryCode); // this line is to set the display location in profile view
                        // Save to filter code
                        friend.setFilterCode(country_code_or_country);
                        friend.setLabel(country_code_or_country);
                    } else {
                        friend.setCountry(country_code_or_country);
                        // Don't save anything to filter code
                        friend.setFilterCode(null);
                        int countryCodeIndex = countryCodeList.indexOf(country_code_or_country);
                        if (countryCodeIndex > -1) {
                            friend.setLabel(countryNames[countryCodeIndex]);
                        }
                    }
                }

                // Set timestamp
                friend.lastSeen.time = parseProfileId(snapshot.getKey());
                // Check & store user Facebook id if any
                if (fbUserId != null && !fbUserId.equals("")) {
                    friend.setFacebookId(fbUserId);
                }
                boolean exists = connectionService.databaseBackend.hasContact(userJid.toString());
                // Check if profile picture changed
                if (exists && fbUser.url != null) {
                    connectionService.databaseBackend.updateProfilePicture(userJid.toString(), fbUser.url);
                }
                // Call invite sent
                if (exists) {
                    friend.setLabel("Sent");
                }
                // As in the first page, hidden contacts are skipped outside profileliked lists;
                // entries added here do not change loadedCount.
                if (!searchType.startsWith("profileliked") && friend.isHidden()) {
                    return;
                }
                // Add to existing users
                getUsersList().add(this.insertIndex, friend);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }
        });
        // Fires once for this page and then removes the listeners. A null value means no older
        // entries, so hasMoreUsers turns off the Load more button until another list is loaded.
        moreValueListener = moreUsersQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getUsersAdapter().notifyDataSetChanged();
                    }
                });
                // The button is hidden after every page; onScroll shows it again at the end of the
                // grid while hasMoreUsers is set.
                loadMoreButton.setVisibility(View.GONE);
                if (dataSnapshot.getValue() == null) {
                    Toast.makeText(FirebaseGridActivity.this, "No more users to load.", Toast.LENGTH_SHORT).show();
                    // No more pages to load
                    hasMoreUsers = false;
                }
                removeMoreUsersListeners();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * After the normal back handling, a screen started with the topActivity extra reopens
     * ConversationActivity with clear-top and single-top flags and closes itself; a profileliked
     * list also closes itself.
     */
    @Override
    public void onBackPressed() {
        this.returnedFromBackground = true;
        super.onBackPressed();
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("topActivity", false)) {
            Intent convIntent = new Intent(getApplicationContext(), ConversationActivity.class);
            convIntent.setFlags(convIntent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(convIntent);
            // Close current activity
            this.finish();
        }

        if (searchType.startsWith("profileliked")) {
            this.finish();
        }
    }

    /**
     * Sets up the grid, adapter and country tables, derives searchType from the intent, picks the
     * database URL and wires scrolling, the FAB menu, ads and permissions. The intent must carry a
     * searchType extra; profileliked values are used as given, and any other gets an f appended
     * and is normalized, so new becomes newf plus the filter suffix.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lock screen orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Set-up user interface
        XmppConnectionService.isTablet = NetworkUtils.isTablet(getApplicationContext());
        if (XmppConnectionService.isTablet) {
            setContentView(R.layout.activity_firebase_grid_tablet);
        } else {
            setContentView(R.layout.activity_firebase_grid);
        }

        gridView = (GridView) findViewById(R.id.profilesGrid);
        emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setText("Loading users list..");
        gridView.setEmptyView(emptyView);
        // Setup list adapter & pagination
        usersAdapter = new UsersAdapter(this, usersList);
        gridView.setAdapter(usersAdapter);
        countryNames = getResources().getStringArray(R.array.countries_name);
        countryCodeList = Arrays.asList(getResources().getStringArray(R.array.countries_code));
        // Read search keyword from calling activity
        if (getIntent().getStringExtra("searchType").startsWith("profileliked")) {
            getActionBar().setTitle("Likes - " + getIntent().getStringExtra("profileName"));
            searchType = getIntent().getStringExtra("searchType");
        } else {
            searchType = getIntent().getStringExtra("searchType") + "f";
            normalizeSearchType();
            if (searchType.startsWith("nearby")) {
                applyCountryFilter();
            }
        }
        // Matches a country code already resolved by applyCountryFilter to its dialog index; with
        // a null code indexOf gives -1 and the index stays unset.
        if (selectedCountryIndex == -1) {
            int countryCodeIndex = countryCodeList.indexOf(countryCode);
            if (countryCodeIndex > -1) {
                selectedCountryIndex = countryCodeIndex;
            }
        }
        // Falls back to a fixed default when CallService has no firebase URL; searchType is
        // appended to it directly, so the default ends in a slash.
        databaseUrl = CallService.getDefaultInstance().getServerUrl("firebase", getApplicationContext());
        if (databaseUrl == null) {
            databaseUrl = "https://users-database.example/";
        }
        // Query and paginate users
        pagePosition = 0;
        newEntriesLayout = (RelativeLayout) findViewById(R.id.newEntriesLayout);
        newEntriesText = (TextView) findViewById(R.id.newEntriesTextView);
        loadMoreButton = (Button) findViewById(R.id.loadMoreButton);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
                // After a smooth scroll started by scrollListToPosition, the next state change
                // clears the flag, and if the list is idle by then it snaps to item 0.
                if (scrollToTopPending) {
                    scrollToTopPending = false;
                    if (scrollState == SCROLL_STATE_IDLE) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                listView.setSelection(0);
                            }
                        });
                    }
                }
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
                FirebaseGridActivity.this.firstVisibleItem = firstVisibleItem;
                // Load more shows only while more pages may exist, a full first page came in and
                // the grid is at its end: with 40 items and 12 visible, once the first visible
                // index reaches 28.
                if (hasMoreUsers && (loadedCount >= pageSize) && ((firstVisibleItem >= (totalItemCount - visibleItemCount)))) {
                    if (loadMoreButton.getVisibility() == View.GONE) {
                        loadMoreButton.setText("Load more");
                        loadMoreButton.setVisibility(View.VISIBLE);
                        loadMoreButton.setClickable(true);
                    }
                }
                else if (loadMoreButton.getVisibility() == View.VISIBLE) {
                    loadMoreButton.setVisibility(View.GONE);
                }
            }
        });
        // Add FabMenu click listeners
        setupFabMenu();

        this.loadAds();
        loadRewardAd();
        if (MyProfileDetailsActivity.nativeAd == null) {
            MyProfileDetailsActivity.preloadNativeAd(getApplicationContext());
        }
        if (!hasPermissionsFor(8958)) {
            requestMissingPermissions(8958);
        }
    }

    /**
     * Rebuilds the action bar for the current searchType: title, country item only for nearby,
     * filter badge F or M, likes and rewards badges, and Facebook login only when neither a stored
     * Facebook id nor a default picture exists. It also closes the FAB menu, resets its icon and
     * shows it again, undoing the hiding in onPause and onStop, which is why invalidateOptionsMenu
     * serves as the screen refresh elsewhere.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.grid_friendlist, menu);
        MenuItem countryMenu = menu.findItem(R.id.action_country);
        countryMenu.setVisible(false);

        MenuItem facebookLogin = menu.findItem(R.id.action_facebook_login);
        if (getPreferences().getString("USER_FB_ID", null) != null
                || getPreferences().getString("DEFAULT_PICTURE", null) != null) {
            facebookLogin.setVisible(false);
        } else {
            facebookLogin.setVisible(true);
            facebookLogin.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        // Show likes counts
        MenuItem menuItemLikes = menu.findItem(R.id.action_likes);
        updateBadgeMenuItem(menuItemLikes, getApplicationContext());

        MenuItem menuItemRewards = menu.findItem(R.id.action_enable_reward);
        // Turn on rewards badge, if enabled
        if (XmppConnectionService.remoteConfig.getBoolean("reward_video_feature_enable")) {
            menuItemRewards.setVisible(true);
            setRewardsBadge(menuItemRewards, getApplicationContext());
        }

        ActionBar actionBar = getActionBar();
        if (searchType.startsWith("new")) {
            if (actionBar != null) actionBar.setTitle(R.string.users_list_entry_title_new);
        } else if (searchType.startsWith("trending")) {
            if (actionBar != null) actionBar.setTitle(R.string.users_list_entry_title_trending);
        } else if (searchType.startsWith("nearby")) {
            if (actionBar != null)
                actionBar.setTitle(getString(R.string.users_list_entry_title_nearby) + " - " + countryCode);
            countryMenu.setVisible(true);
        }
        if (fabMenu != null) {
            fabMenu.close(false);
            fabMenu.getMenuIconView().setImageResource(R.drawable.ic_plus);
            fabMenu.setVisibility(View.VISIBLE);
        }
        // Hide filter if viewing likes list
        if (searchType.startsWith("profileliked")) {
            menu.findItem(R.id.action_settings).setVisible(false);
        } else {
            menu.findItem(R.id.action_settings).setVisible(true);
            // Set filter badge text
            LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.action_settings).getIcon();
            int last = (int)getPreferences().getLong(selectedFilterKey, 0);
            if (last == 1) {
                BadgeUtils.setBadgeText(this, icon, "F");
            } else if (last == 2) {
                BadgeUtils.setBadgeText(this, icon, "M");
            }
        }
        return true;
    }

    /**
     * Releases both banner views before the activity goes away.
     */
    @Override
    public void onDestroy() {
        // Clean up
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        if (adMobBannerView != null) {
            adMobBannerView.destroy();
            adMobBannerView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Remove event listeners, but not for an item that opens a dialog: a choice in it restarts
        // the feed or leaves the screen, and a dismissed dialog leaves the feed live.
        int itemId = item.getItemId();
        if (itemId != R.id.action_facebook_login && itemId != R.id.action_country
                && itemId != R.id.action_settings && itemId != R.id.action_enable_reward) {
            removeUserListeners();
        }
        // The country item falls through to the menu refresh below; settings and reward return
        // false after opening their dialogs, and likes hides the new-entries bar and leaves the
        // rest to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_facebook_login) {
            showFacebookLoginDialog();
            return true;
        } else if (item.getItemId() == R.id.action_likes) {
            newEntriesLayout.setVisibility(View.INVISIBLE);
            // Only the reference is dropped; a hide task already posted still runs.
            hideBarTask = null;
            return super.onOptionsItemSelected(item);
        } else if (item.getItemId() == R.id.action_country) {
            // Close FAB Menu (if visible)
            if (fabMenu != null) {
                fabMenu.close(false);
            }

            showCountryDialog();
        } else if (item.getItemId() == R.id.action_settings) {
            showInterestDialog();
            return false;
        } else if (item.getItemId() == R.id.action_enable_reward) {
            showRewardDialog(true);
            return false;
        }
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    /**
     * The load-more query is detached and the FAB menu hidden on every pause. The live first-page
     * listener is detached only when returnedFromBackground is true; when false it stays attached,
     * and the flag is set back to true only if adsAllowed.
     */
    @Override
    public void onPause() {
        // Remove event listeners
        removeMoreUsersListeners();
        // Hide menu if opened
        if (fabMenu != null) {
            // Collapse menu if opened
            fabMenu.close(false);
            fabMenu.setVisibility(View.INVISIBLE);
        }
        super.onPause();
        if (!returnedFromBackground) {
            if (adsAllowed) {
                returnedFromBackground = true;
            }
            return;
        }
        // Remove event listeners
        removeUserListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the title, badges and FAB menu that onPause hid.
        invalidateOptionsMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Like onPause, except that a false returnedFromBackground is set back to true here whatever
     * adsAllowed holds.
     */
    @Override
    public void onStop() {
        removeMoreUsersListeners();
        // Hide menu if opened
        if (fabMenu != null) {
            // Collapse menu if opened
            fabMenu.close(false);
            fabMenu.setVisibility(View.INVISIBLE);
        }
        super.onStop();
        if (!returnedFromBackground) {
            returnedFromBackground = true;
            return;
        }
        // Remove event listeners
        removeUserListeners();
    }

    @Override
    public void onUiRefresh() {
    }

}
