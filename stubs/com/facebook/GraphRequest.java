package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph request, for /me and /me/friends only. No Graph server is
 * reachable: a valid token's own profile (the local test account it was issued for) answers, with
 * only the fields asked for, and its friends who use the app are none (the test account has no
 * friends); a missing or expired token gives an error. The callback runs on the main thread.
 */
public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private final GraphJSONArrayCallback friendsCallback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback, GraphJSONArrayCallback friendsCallback) {
        this.accessToken = accessToken;
        this.callback = callback;
        this.friendsCallback = friendsCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    /** The user's friends who use the app, each with its id and name. */
    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(this::execute);
    }

    private void execute() {
        if (accessToken == null || accessToken.isExpired()) {
            GraphResponse error = new GraphResponse(new FacebookRequestError("An active access token must be used"));
            if (callback != null) callback.onCompleted(null, error);
            else friendsCallback.onCompleted(null, error);
            return;
        }
        if (friendsCallback != null) {
            friendsCallback.onCompleted(new JSONArray(), new GraphResponse(null));
            return;
        }
        JSONObject me = new JSONObject();
        String fields = parameters.getString("fields", "id,name");
        try {
            for (String field : fields.split(",")) {
                Object value = accessToken.profile.opt(field.trim());
                if (value != null) {
                    me.put(field.trim(), value);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.onCompleted(me, new GraphResponse(null));
    }
}
