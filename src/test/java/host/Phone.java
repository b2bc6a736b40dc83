package host;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.google.firebase.auth.FirebaseAuth;

import org.bradarex.apprtc.CallService;

import backend.SocialHubServer;
import com.nortavo.videocalling.LoginActivity;
import com.nortavo.videocalling.R;
import eu.pelnemex.conversations.services.XmppConnectionService;

/**
 * The host's part of a phone under Robolectric: Play services and the Play Store installed in the
 * package manager as a phone has them, a media player that knows the length of the app's raw WAV
 * audio, and the backend replacement with the app's settings pointed at it and at the prosody of
 * .ci/prosody-start.
 */
public final class Phone {
    private Phone() {
    }

    /**
     * What a phone has before the app starts: its ANDROID_ID, Play services and the Play Store;
     * and the app's process new, with no country or server list kept from an earlier test's user.
     */
    public static void boot(Context context) throws Exception {
        android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
                String.format("%016x", new java.security.SecureRandom().nextLong()));
        installPlayServices(context);
        ShadowMediaPlayer.setMediaInfoProvider(source -> wavLength(context, source));
        ReflectionHelpers.setStaticField(CallService.class, "countryCode", null);
        ReflectionHelpers.setStaticField(CallService.class, "prefixes", null);
    }

    /** Installs com.google.android.gms and com.android.vending, signed with the certificate the Play services library expects. */
    public static void installPlayServices(Context context) throws Exception {
        Field certs = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
        certs.setAccessible(true);
        Object cert = ((Object[]) certs.get(null))[0];
        Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
        bytes.setAccessible(true);
        Signature signature = new Signature((byte[]) bytes.invoke(cert));
        install(context, "com.google.android.gms", 230000000, signature);
        install(context, "com.android.vending", 83000000, signature);
    }

    private static void install(Context context, String name, int version, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.enabled = true;
        info.signatures = new Signature[]{signature};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** The length that a player gives an android.resource URI of a raw WAV: its data size over its byte rate. */
    private static ShadowMediaPlayer.MediaInfo wavLength(Context context, DataSource source) {
        Uri uri = Uri.parse(ReflectionHelpers.getField(source, "dataSource"));
        if (!ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
            return null;
        }
        try (InputStream in = context.getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment()))) {
            ByteBuffer wav = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            long byteRate = 0;
            for (int at = 12; at + 8 <= wav.limit(); at += 8 + wav.getInt(at + 4)) {
                String chunk = new String(wav.array(), at, 4, StandardCharsets.US_ASCII);
                if (chunk.equals("fmt ")) {
                    byteRate = wav.getInt(at + 16);
                } else if (chunk.equals("data")) {
                    return new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(at + 4) * 1000L / byteRate), 0);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /**
     * Starts the backend replacement, registering XMPP accounts on the test prosody, with a new
     * users database (no lists of an earlier test), and points the app at it.
     */
    public static SocialHubServer startBackend() throws Exception {
        SocialHubServer server = SocialHubServer.start();
        System.setProperty("socialhub.firebase", "https://users-" + System.nanoTime() + ".example/");
        System.setProperty("socialhub.root", server.root("aw"));
        System.setProperty("strangerchat.root", server.root("aw"));
        System.setProperty("userdata.root", server.dataRoot());
        System.setProperty("socialhub.prosodyConfig", new File(".ci/prosody.cfg.lua").getAbsolutePath());
        return server;
    }

    public static void stopBackend(SocialHubServer server) {
        server.stop();
        System.clearProperty("socialhub.root");
        System.clearProperty("strangerchat.root");
        System.clearProperty("userdata.root");
        System.clearProperty("socialhub.prosodyConfig");
        System.clearProperty("socialhub.firebase");
    }

    /**
     * The app's XMPP service as the system creates it on the first bind: created now (from the
     * preferences sign-in wrote) and handed to every later bindService. Destroy it at the end.
     */
    public static XmppConnectionService service() {
        Application app = RuntimeEnvironment.getApplication();
        XmppConnectionService service = Robolectric.buildService(XmppConnectionService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XmppConnectionService.class), service.onBind(null));
        return service;
    }

    /**
     * Signs a new Firebase user in and registers it with the backend as sign-in does (pushes to it
     * reach pushToken); the app's preferences are then this user's alone. Returns its backend id.
     */
    public static String register(String name, String pushToken) throws Exception {
        return register(name, pushToken, "Oslo");
    }

    /** The same with this location, where sign-in sends the gender ("female", "male"). */
    public static String register(String name, String pushToken, String location) throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        FirebaseAuth.getInstance().signOut();
        String uid = FirebaseAuth.getInstance().signInAnonymously().getResult().getUser().getUid();
        prefs.edit().clear().putString("APP_PREFIX", "aw").putString("GCM_ID", pushToken).putString("LIVE_TALK_USER_ID", uid).commit();
        CallService cs = CallService.getDefaultInstance();
        cs.setFirebaseToken(null, 0, null, ctx);
        assertNull(call(c -> cs.loadPrefixDetails(ctx, c)));
        assertNull(call(c -> cs.registerForChat("42", name, location, null, "project", 1, ctx, c)));
        return prefs.getString("USER_ID", null);
    }

    /**
     * A new user signs up from the launcher as a guest (male, with this name) on a phone that no
     * earlier user is signed in to; waits until sign-in has opened the chats and stored the
     * user's country. Returns the launcher screen.
     */
    public static LoginActivity signUp(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        FirebaseAuth.getInstance().signOut();
        prefs.edit().clear().commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ((ViewGroup) login.findViewById(R.id.signupLayout)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) info.findViewById(R.id.radioMale)).setChecked(true);
        ((EditText) info.findViewById(R.id.editUserName)).setText(name);
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> login.isFinishing() && prefs.getString("COUNTRY_CODE", null) != null));
        return login;
    }

    /** Runs a backend call of the app and returns the error its callback reports (null on success). */
    public static Exception call(Consumer<CallService.Callback> request) throws InterruptedException {
        Exception[] error = {null};
        boolean[] done = {false};
        request.accept(new CallService.Callback() {
            public void onError(Exception e) {
                error[0] = e;
                done[0] = true;
            }

            public void onSuccess() {
                done[0] = true;
            }
        });
        assertTrue("callback not called", waitFor(() -> done[0]));
        return error[0];
    }

    /** Runs the main looper, its clock going with real time, until the condition holds or 10 s pass; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** Each visible view with an id or a text: "id-name: text", one a line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() != View.NO_ID && (view.getId() >>> 24) != 0
                ? view.getResources().getResourceEntryName(view.getId()) : null;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (id != null || (text != null && text.length() > 0)) {
            out.append(id == null ? "-" : id).append(": ").append(text == null ? "" : text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
