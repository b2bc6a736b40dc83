/*
 * Drives the Firebase contact list against a started backend and prosody, opened from an intent
 * with searchType "new". Ben, Cleo, a record with no JID and Annie sign up in that order. The list
 * shows them newest first, without the record. Clicking Ben's row and confirming the dialog sends
 * a friend request. The test checks both sides of the subscription in the service's database and
 * that Ben leaves the list. The finally block destroys the service, then stops the backend.
 */
package eu.pelnemex.conversations.ui;

import static eu.pelnemex.conversations.ui.FirebaseGridActivityTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import backend.SocialHubServer;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.services.XmppConnectionService;
import host.Phone;

/**
 * The Firebase contact list. Nothing in the app opens it, so it is started from the intent its
 * code reads (searchType); Annie is the app's user, Ben a second client of prosody.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseContactActivityTest {
    @Test
    public void listShowsUsersAndSendsFriendRequest() throws Throwable {
        SocialHubServer server = Phone.startBackend();
        // Starts as null so that the finally block skips onDestroy when sign-up throws before any
        // service exists.
        XmppConnectionService service = null;
        try {
            // a record whose id makes no JID comes between Cleo and Annie; it is left out
            service = FirebaseGridActivityTest.signUpAnnAndBen(() -> {
                Phone.register("Cleo", "Cleo");
                FirebaseGridActivityTest.listUserWithoutJid();
            });
            // ann is Annie's full JID string, but ben is only Ben's local part, so the check below
            // appends "@localhost" to it.
            String ann = service.getAccounts().get(0).getJid().toString(), ben = service.getAccounts().get(1).getJid().getLocalpart();

            Intent open = new Intent(RuntimeEnvironment.getApplication(), FirebaseContactActivity.class).putExtra("searchType", "new");
            FirebaseContactActivity screen = Robolectric.buildActivity(FirebaseContactActivity.class, open).setup().get();
            // Polls until the list reaches newest-first order; the record without a JID,
            // registered between Cleo and Annie, must not appear in it.
            assertTrue(Phone.waitFor(() -> names(screen.getUsers()).equals(Arrays.asList("Annie", "Cleo", "Ben"))));
            ListView list = screen.findViewById(R.id.contacts_list);
            // Position 2 is Ben, after Annie at 0 and Cleo at 1; the child view, position and id
            // are all taken as 2.
            list.performItemClick(list.getChildAt(2), 2, 2);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Copied into an effectively final local, because the lambda cannot capture service,
            // which is assigned inside the try.
            XmppConnectionService s = service;
            // The request is waited for as Annie's JID stored with status "1". Ben's JID with
            // status "0" is then checked without waiting.
            assertTrue(Phone.waitFor(() -> s.databaseBackend.hasContactWithStatus(ann, "1")));
            assertTrue(s.databaseBackend.hasContactWithStatus(ben + "@localhost", "0"));
            // Once the request is sent, Ben is dropped from the screen's users and the other two
            // keep their order.
            assertEquals(Arrays.asList("Annie", "Cleo"), names(screen.getUsers()));
        } finally {
            if (service != null) service.onDestroy();
            Phone.stopBackend(server);
        }
    }
}
