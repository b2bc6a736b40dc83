/*
 * Runs file and profile-picture transfers through the Firebase upload and download classes against
 * a backend started for each test, and checks the status each message ends with in the messages
 * table. setUp starts the backend, signs in anonymously, stores the prefix, user id and messaging
 * token in the shared preferences, and registers the user before building the account. Every test
 * therefore sends from the registered JID "aw" plus the user id. await idles the main looper while
 * polling, so work posted there can run during the wait. tearDown stops the backend and clears the
 * daily file limit that some tests set.
 */
package eu.pelnemex.conversations.firebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;

import org.bradarex.apprtc.CallService;
import org.bradarex.apprtc.Global;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import backend.SocialHubServer;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.services.XmppConnectionService;
import host.Phone;
import jid.Jid;
import xmpp.Account;
import xmpp.Message;
import xmpp.Session;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTransfersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final CallService cs = CallService.getDefaultInstance();
    private final byte[] bytes = "file bytes".getBytes();
    private SocialHubServer server;
    private XmppConnectionService service;
    private Account account;
    /**
     * Volatile because the upload callback writes it while the test thread polls it inside await.
     */
    private volatile Object result;

    /** Registers this install's user on the backend replacement; its account chats with the JIDs below. */
    @Before
    public void setUp() throws Exception {
        service = Robolectric.buildService(XmppConnectionService.class).create().get();
        server = SocialHubServer.start();
        // The backend root is published before any of the CallService calls below run.
        System.setProperty("socialhub.root", server.root("aw"));
        String uid = FirebaseAuth.getInstance().signInAnonymously().getResult().getUser().getUid();
        Global.getSharedPreference(ctx).preferences.edit().putString("APP_PREFIX", "aw").putString("LIVE_TALK_USER_ID", uid)
                .putString("GCM_ID", FirebaseMessaging.getInstance().getToken().getResult()).commit();
        cs.setFirebaseToken(null, 0, null, ctx);
        // loadPrefixDetails runs before registerForChat, and Phone.call must return null for each
        // of them.
        assertNull(Phone.call(c -> cs.loadPrefixDetails(ctx, c)));
        assertNull(Phone.call(c -> cs.registerForChat("42", "Ann", "Oslo", null, "project", 1, ctx, c)));
        // Builds the JID from the prefix and the id the backend assigned; for example, user id 7
        // gives aw7@localhost.
        account = new Account(Jid.fromString("aw" + cs.getUserId(ctx) + "@localhost"), "pw");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("firebase.config.max_files_in_a_day");
    }

    /**
     * Up to 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds plus the
     * looper work. The final assertion fails if the condition is still false after the last round.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits, without running the main looper, until an upload has stored its object's record there, then signs out: the link that the upload asks for next is refused. */
    private static void signOutOnceStored(File records, FirebaseAuth auth) throws InterruptedException {
        // records.list() is null until the directory exists. The loop waits for at least one entry
        // or about ten seconds, and the sign-out happens in either case.
        for (int i = 0; i < 1000 && (records.list() == null || records.list().length == 0); i++) {
            Thread.sleep(10);
        }
        auth.signOut();
    }

    /**
     * Reads the status column directly. It returns -1 when no row has this uuid, so a message that
     * was never stored matches none of the awaited statuses.
     */
    private int status(Message message) {
        try (Cursor c = service.getDatabaseBackend().getReadableDatabase().rawQuery("SELECT status FROM messages WHERE uuid = ?", new String[]{message.getUuid()})) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /**
     * Writes the test bytes at the path the file backend derives for sent/hello.txt. mkdirs
     * creates missing parents first. Each call uses the same relative path, so a later message
     * overwrites the file with the same bytes.
     */
    private Message fileMessage(String to) throws Exception {
        Message message = new Message(new Session(null, account, Jid.fromString(to), 0), "");
        message.setRelativeFilePath("sent/hello.txt");
        File file = service.getFileBackend().getFile(message, false);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return message;
    }

    @Test
    public void uploadedFileReachesTheContactAndDownloadsOnce() throws Exception {
        // With a limit of one file a day, the second send below must already have status 10 when
        // send returns, because it is read without await.
        System.setProperty("firebase.config.max_files_in_a_day", "1");
        Message sent = fileMessage(account.getJid().toString());
        new FirebaseFileUpload(ctx, service).send(sent);
        await(() -> status(sent) == 2);
        String link = null;
        // Keeps the body of the last CHAT_MESSAGE broadcast; other types leave link unchanged. If
        // no such broadcast exists, link stays null and the next line throws NullPointerException.
        for (Intent push : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            link = "CHAT_MESSAGE".equals(push.getStringExtra("type")) ? push.getStringExtra("body") : link;
        }
        assertTrue(link, link.startsWith("https://firebasestorage.googleapis.com/v0/b/vcserviceaw.appspot.com/o/files%2F"));
        Message again = fileMessage(account.getJid().toString());
        new FirebaseFileUpload(ctx, service).send(again);
        assertEquals(10, status(again));

        // The sender's contact row is saved before the download is prepared.
        service.getDatabaseBackend().saveContact("Ann", account.getJid().toString(), "3", null, null);
        Message received = new Message(new Session(null, account, account.getJid(), 0), "");
        received.getFileParams().url = new URL(link);
        // Downloads the link just uploaded, waits for type 2, then compares the stored file byte
        // for byte. It also requires the transferable to be cleared.
        new FirebaseFileDownload(service).prepare(received);
        await(() -> received.getType() == 2);
        assertArrayEquals(bytes, Files.readAllBytes(service.getFileBackend().getFile(received, false).toPath()));
        assertNull(received.getTransferable());

        // A second download of the same link must end in status 517, the check that a file
        // downloads once.
        Message late = new Message(new Session(null, account, account.getJid(), 0), "");
        late.getFileParams().url = new URL(link);
        FirebaseFileDownload gone = new FirebaseFileDownload(service);
        gone.prepare(late);
        await(() -> gone.getStatus() == 517);
    }

    @Test
    public void anUploadWhoseLinkIsRefusedIsMarkedFailed() throws Exception {
        Message sent = fileMessage("aw98@localhost");
        new FirebaseFileUpload(ctx, service).send(sent);
        // The watched directory holds the storage metadata of objects sent from this account to
        // aw98@localhost. Signing out as soon as a record appears makes the later link request
        // fail, and the message must reach status 3.
        signOutOnceStored(new File(ctx.getFilesDir(), "firebase-storage/.meta/vcserviceaw.appspot.com/files/" + account.getJid() + "/aw98@localhost"), FirebaseAuth.getInstance());
        await(() -> status(sent) == 3);
        assertNull(sent.getTransferable());
    }

    @Test
    public void aRecipientTheBackendDoesNotKnowIsMarkedAndSkipped() throws Exception {
        // aw99@localhost is a recipient the backend does not know. The first send ends in status
        // 11 with the invalid-recipient toast.
        Message sent = fileMessage("aw99@localhost");
        new FirebaseFileUpload(ctx, service).send(sent);
        await(() -> status(sent) == 11);
        await(() -> ctx.getString(R.string.recipient_invalid).equals(ShadowToast.getTextOfLatestToast()));
        Message again = fileMessage("aw99@localhost");
        new FirebaseFileUpload(ctx, service).send(again);
        // The repeat send is read without await, so the recipient must already be known as invalid
        // and the status set during send.
        assertEquals(11, status(again));
    }

    @Test
    public void profilePictureIsUploadedRegisteredAndBecomesTheDefault() throws Exception {
        // A limit of one picture a day, and no DEFAULT_PICTURE beforehand, so the later assertion
        // shows that this upload set it.
        System.setProperty("firebase.config.max_files_in_a_day", "1");
        service.getPreferences().edit().remove("DEFAULT_PICTURE").commit();
        Session self = new Session(null, account, account.getJid(), 0);
        // The picture file path is derived from the conversation rather than from a message.
        File file = service.getFileBackend().getFile(self.getConversation(), false);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        // Either outcome is stored in result, which await polls until it is non-null.
        ProfilePictureUploader uploader = new ProfilePictureUploader(ctx, service, new ProfilePictureUploader.UploadCallbackBase() {
            public void onError(Exception e) {
                result = e;
            }

            public void onSuccess(String picture) {
                result = picture;
            }
        });
        result = null;
        uploader.uploadProfilePicture(self.getConversation());
        await(() -> result != null);
        String picture = (String) result;
        // The returned picture name starts with the session uuid followed by the media query with
        // a token.
        assertTrue(picture, picture.startsWith(self.getUuid() + "?alt=media&token="));
        assertEquals(picture, service.getPreferences().getString("DEFAULT_PICTURE", null));
        assertNull(self.getConversation().getTransfer());
        // The storage URL joins the remote-config base path, the account's localpart, an encoded
        // slash (%2F) and the picture name. Its metadata, read through the "profiles" FirebaseApp,
        // must report exactly the uploaded byte count.
        String link = XmppConnectionService.remoteConfig.getString("vivid_heat_profile_base_path") + account.getJid().getLocalpart() + "%2F" + picture;
        Task<StorageMetadata> stored = FirebaseStorage.getInstance(FirebaseApp.getInstance("profiles")).getReferenceFromUrl(link).getMetadata();
        await(stored::isComplete);
        assertEquals(bytes.length, stored.getResult().getSizeBytes());

        result = null;
        uploader.uploadProfilePicture(self.getConversation());
        // Read without await, so the over-limit refusal must reach onError before
        // uploadProfilePicture returns.
        assertEquals("You can upload 10 profile picture in a day.", ((Exception) result).getMessage());
    }
}
