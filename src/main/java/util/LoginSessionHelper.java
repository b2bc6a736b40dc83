package util;

import android.app.ProgressDialog;
import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;

import org.bradarex.apprtc.CallService;
import org.bradarex.apprtc.Global;

/** The signed-in Firebase user's session: its uid, sign-in state and provider, kept in the app's preferences. */
public class LoginSessionHelper {

    /** A progress dialog with the message, not yet shown. */
    public static ProgressDialog createProgressDialog(String message, Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;
    }

    /** Stores the Firebase uid: getLiveTalkUserId() returns it and the backend calls send it. */
    public static void saveUserUid(String uid, Context context) {
        Global.getSharedPreference(context).preferences.edit().putString("LIVE_TALK_USER_ID", uid).commit();
    }

    /** A signed-in user has not quit the app: calls ring again. */
    public static void onUserSignedIn(Context context) {
        Global.getSharedPreference(context).preferences.edit().putBoolean("has_been_quit", false).commit();
    }

    /** The provider of the current sign-in ("anonymous" for a guest), as setFirebaseToken stores it. */
    public static String getProvider(Context context) {
        if (Global.identityProvider != null) {
            return Global.identityProvider;
        }
        return Global.getSharedPreference(context).preferences.getString("IDENTITY_PROVIDER", null);
    }

    /** Signs the Firebase user out and forgets its uid and token. */
    public static void clearSession(Context context) {
        FirebaseAuth.getInstance().signOut();
        CallService.getDefaultInstance().setFirebaseToken(null, 0, null, context);
        Global.getSharedPreference(context).preferences.edit().remove("LIVE_TALK_USER_ID").commit();
    }
}
