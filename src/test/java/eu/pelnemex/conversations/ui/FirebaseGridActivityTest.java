package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.nortavo.videocalling.LoginActivity;

import org.bradarex.apprtc.CallService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.SocialHubServer;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.services.XmppConnectionService;
import host.Phone;
import jid.Jid;
import xmpp.Account;
import xmpp.Contact;
import xmpp.ListEntry;

/**
 * The users grid as StartConversationActivity's menu opens it, over the lists that the backend
 * writes for the users who sign up. Annie is the app's user; Ben, a second client of prosody.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseGridActivityTest {
    private SocialHubServer server;
    private XmppConnectionService service;

    @Before
    public void startBackend() throws Exception {
        server = Phone.startBackend();
        // The users' country, as the backend tells it: Sweden
        System.setProperty("socialhub.country", "SE");
    }

    @After
    public void tearDown() {
        System.clearProperty("socialhub.country");
        if (service != null) service.onDestroy();
        Phone.stopBackend(server);
    }

    @Test
    public void gridListsPagesFiltersInvitesAndOpensProfiles() throws Throwable {
        // Ben trends, then Eva (female, of Norway) signs up and trends twice, then 41 users and Annie
        List<String> newest = new ArrayList<>(Arrays.asList("Eva", "Ben"));
        service = signUpAnnAndBen(() -> {
            trend();
            System.setProperty("socialhub.country", "NO");
            Phone.register("Eva", "Eva", "female");
            trend();
            trend();
            System.setProperty("socialhub.country", "SE");
            registerUsers(41, "male", newest);
        });
        newest.add(0, "Annie");
        String ben = service.getAccounts().get(1).getJid().getLocalpart();

        StartConversationActivity start = Robolectric.buildActivity(StartConversationActivity.class).setup().get();
        start.findViewById(R.id.add_group_fab).performClick();
        FirebaseGridActivity grid = Robolectric.buildActivity(FirebaseGridActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        assertTrue(Phone.waitFor(() -> names(grid).equals(newest.subList(0, 40))));
        // Load more appears at the end of a full page and appends the older users
        GridView cells = grid.findViewById(R.id.profilesGrid);
        cells.setSelection(39);
        assertTrue(Phone.waitFor(() -> grid.findViewById(R.id.loadMoreButton).getVisibility() == View.VISIBLE));
        grid.findViewById(R.id.loadMoreButton).performClick();
        assertTrue(Phone.waitFor(() -> names(grid).equals(newest)));

        // A cell opens the user's profile; a swipe on the photo pages to the next grid user
        cells.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        cells.getChildAt(1).performClick();
        MyProfileDetailsActivity profile = Robolectric.buildActivity(MyProfileDetailsActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        assertEquals("User 40", text(profile, R.id.profile_name));
        View photo = profile.findViewById(R.id.profile_photo);
        long t = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 100, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals("User 39", text(profile, R.id.profile_name));

        // Trending, each user once, then a friend request from Ben's cell: Ben's client gets Annie's subscription
        grid.findViewById(R.id.trendingUsersFab).performClick();
        assertTrue(Phone.waitFor(() -> names(grid).equals(Arrays.asList("Eva", "Ben"))));
        shadowOf(Looper.getMainLooper()).idle();
        cells.getChildAt(1).findViewById(R.id.user_invite).performClick();
        String ann = service.getAccounts().get(0).getJid().toString();
        assertTrue(Phone.waitFor(() -> service.databaseBackend.hasContactWithStatus(ann, "1")));
        assertTrue(service.databaseBackend.hasContactWithStatus(ben + "@localhost", "0"));
        assertTrue(Phone.waitFor(() -> text(cells.getChildAt(1), R.id.user_label).equals("Sent")));

        // Gender filter: female users of the list
        shadowOf(grid).clickMenuItem(R.id.action_settings);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(Phone.waitFor(() -> names(grid).equals(Arrays.asList("Eva"))));

        // Nearby: no woman in the detected country, then the country picked in the dialog
        grid.findViewById(R.id.nearUsersFab).performClick();
        assertTrue(Phone.waitFor(() -> text(grid, android.R.id.empty).equals("Users not found for selected country.")));
        shadowOf(grid).clickMenuItem(R.id.action_country);
        List<String> codes = Arrays.asList(grid.getResources().getStringArray(R.array.countries_code));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(codes.indexOf("NO"));
        assertTrue(Phone.waitFor(() -> names(grid).equals(Arrays.asList("Eva"))));
    }

    /** A list that ran out of pages does not keep the list picked next in the filter dialog from paging. */
    @Test
    public void filterChangeOffersLoadMoreAgain() throws Throwable {
        service = signUpAnnAndBen(() -> registerUsers(40, "female", new ArrayList<>()));
        // women only: the 40 of them
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("selected_filter", 1).commit();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FirebaseGridActivity.class).putExtra("searchType", "new");
        FirebaseGridActivity grid = Robolectric.buildActivity(FirebaseGridActivity.class, open).setup().get();
        assertTrue(Phone.waitFor(() -> grid.getUsersList().size() == 40));
        GridView cells = grid.findViewById(R.id.profilesGrid);
        View more = grid.findViewById(R.id.loadMoreButton);
        cells.setSelection(39);
        assertTrue(Phone.waitFor(() -> more.getVisibility() == View.VISIBLE));
        more.performClick();
        assertTrue(Phone.waitFor(() -> "No more users to load.".equals(ShadowToast.getTextOfLatestToast())));

        shadowOf(grid).clickMenuItem(R.id.action_settings);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(Phone.waitFor(() -> names(grid).contains("Annie")));
        cells.setSelection(39);
        assertTrue(Phone.waitFor(() -> more.getVisibility() == View.VISIBLE));
    }

    /** A guest, who has no default picture, is offered the Facebook chat login in the grid's menu. */
    @Test
    public void guestIsOfferedTheFacebookLogin() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Phone.boot(ctx);
        Phone.signUp("Annie");
        service = Phone.service();
        Intent open = new Intent(ctx, FirebaseGridActivity.class).putExtra("searchType", "new");
        FirebaseGridActivity grid = Robolectric.buildActivity(FirebaseGridActivity.class, open).setup().get();
        RoboMenu menu = new RoboMenu(grid);
        grid.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_facebook_login).isVisible());
        shadowOf(grid).clearNextStartedActivities();
        shadowOf(grid).clickMenuItem(R.id.action_facebook_login);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(grid).getNextStartedActivity();
        assertEquals(new ComponentName(ctx, LoginActivity.class), login.getComponent());
        assertTrue(login.getBooleanExtra("fourceFBLogin", false));
    }

    /** A record whose id makes no JID is left out; the users after it are listed. */
    @Test
    public void userWhoseIdMakesNoJidIsLeftOut() throws Exception {
        Phone.boot(RuntimeEnvironment.getApplication());
        listUserWithoutJid();
        Phone.signUp("Annie");
        service = Phone.service();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FirebaseGridActivity.class).putExtra("searchType", "new");
        FirebaseGridActivity grid = Robolectric.buildActivity(FirebaseGridActivity.class, open).setup().get();
        assertTrue(Phone.waitFor(() -> names(grid).equals(Arrays.asList("Annie"))));
    }

    /** A record in the new users' list whose id, with a space, makes no JID. */
    static void listUserWithoutJid() {
        FirebaseDatabase.getInstance(System.getProperty("socialhub.firebase")).getReference("newf").push()
                .setValue(Map.of("id", "aw 7", "name", "Nobody"));
    }

    /** Users "User 0", ... sign up, each added first to newest; they never go online, so get no XMPP account. */
    static void registerUsers(int count, String location, List<String> newest) throws Exception {
        String prosody = System.clearProperty("socialhub.prosodyConfig");
        for (int i = 0; i < count; i++) {
            Phone.register("User " + i, "u" + i, location);
            newest.add(0, "User " + i);
        }
        System.setProperty("socialhub.prosodyConfig", prosody);
    }

    /** The app's user (the last one registered) pushes himself to the trending list; waits until it is sent. */
    static void trend() throws InterruptedException {
        CallService.getDefaultInstance().pushToTrending(RuntimeEnvironment.getApplication());
        boolean[] sent = {false};
        AsyncTask.SERIAL_EXECUTOR.execute(() -> sent[0] = true);
        assertTrue(Phone.waitFor(() -> sent[0]));
    }

    static List<String> names(List<ListEntry> entries) {
        List<String> out = new ArrayList<>();
        for (ListEntry e : entries) out.add(((Contact) e).getDisplayName());
        return out;
    }

    private static List<String> names(FirebaseGridActivity grid) {
        return names(grid.getUsersList());
    }

    static String text(Object in, int id) {
        View v = in instanceof View ? ((View) in).findViewById(id) : ((android.app.Activity) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * Ben signs up through the backend as sign-in does, then the others, then Annie from the
     * launcher; Annie's service (the app's) is created with Ben's account as a second client on
     * it, both online.
     */
    static XmppConnectionService signUpAnnAndBen(ThrowingRunnable others) throws Throwable {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Phone.boot(ctx);
        Phone.register("Ben", "Ben");
        Account ben = new Account(Jid.fromString("aw" + prefs.getString("USER_ID", null) + "@localhost"), prefs.getString("XMPP_PWD", null));
        others.run();
        Phone.signUp("Annie");
        XmppConnectionService service = Phone.service();
        ben.setOption(Account.OPTION_ENABLED, true);
        service.getAccounts().add(ben);
        service.reconnectAccount(ben);
        Account ann = service.getAccounts().get(0);
        assertTrue(Phone.waitFor(() -> ann.getStatus() == Account.State.ONLINE && ben.getStatus() == Account.State.ONLINE));
        return service;
    }
}
