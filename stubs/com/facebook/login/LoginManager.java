package com.facebook.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import auth.LoginResult;
import callback.CallbackManager;
import callback.LoginCallback;

/**
 * Stand-in for the Facebook SDK's login manager. No Facebook app or login dialog is here: a login
 * signs in the local test account named in the default SharedPreferences (facebook_test_id, with
 * facebook_test_name and facebook_test_gender) with a fresh 60-day access token, and reports a
 * cancel when facebook_test_id is unset. The result comes back on the main thread through the
 * registered CallbackManager, as an activity result would.
 */
public class LoginManager {
    public static final String TEST_ID = "facebook_test_id";
    public static final String TEST_NAME = "facebook_test_name";
    public static final String TEST_GENDER = "facebook_test_gender";
    static final int REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();
    private CallbackManager callbackManager;
    private AccessToken pending;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager manager, LoginCallback<LoginResult> callback) {
        callbackManager = manager;
        manager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            AccessToken token = pending;
            pending = null;
            if (resultCode == Activity.RESULT_OK && token != null) {
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onCancel();
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String id = prefs.getString(TEST_ID, null);
        pending = null;
        if (id != null && !id.isEmpty()) {
            String name = prefs.getString(TEST_NAME, id);
            JSONObject profile = new JSONObject();
            try {
                profile.put("id", id).put("name", name).put("first_name", name.split(" ")[0])
                        .putOpt("gender", prefs.getString(TEST_GENDER, null));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            pending = new AccessToken(UUID.randomUUID().toString(), profile,
                    new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)));
        }
        int resultCode = pending != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        CallbackManager manager = callbackManager;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (manager != null) {
                manager.onActivityResult(REQUEST_CODE, resultCode, null);
            }
        });
    }
}
