/*
 * Wraps the backend client for calls, chat messages, invitations, user search, profile updates and
 * registration, and starts the call screen with a fixed set of media settings. Most public methods
 * read what they need from shared preferences on the caller's thread and then run an AsyncTask.
 * Its doInBackground calls initializeMiviLorBuilder to set the client name and refresh the
 * Firebase ID token, checks the ids, picks a root URL from the parsed prefix table, and sends one
 * request carrying the user id, live-talk id and cached token. It returns an Exception or null,
 * and onPostExecute turns that into callback.onError or callback.onSuccess. The static apiBuilder,
 * prefix table and country code are shared state, so a root URL set by one call stays in place for
 * any later call that does not set its own.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.threebytes.strangerchat.backend.strangerChat.StrangerChat;
import com.threebytes.strangerchat.backend.strangerChat.model.CallServiceIncomingMsg;

import mivilor.api.MiviLorClient;

import socialhubmodel.CallResponseRequest;
import socialhubmodel.CallResponseResult;
import socialhubmodel.ChatRequest;
import socialhubmodel.ChatResult;
import socialhubmodel.Contact;
import socialhubmodel.CountryCodeResult;
import socialhubmodel.FetchFriendsRequest;
import socialhubmodel.FetchFriendsResult;
import socialhubmodel.InitiateCallRequest;
import socialhubmodel.InitiateCallResult;
import socialhubmodel.InviteRequest;
import socialhubmodel.InviteResult;
import socialhubmodel.PrefixDetailsResult;
import socialhubmodel.ProfilePictureRequest;
import socialhubmodel.RegisterUserResult;
import socialhubmodel.RequestParameters;
import socialhubmodel.SearchDocumentRequest;
import socialhubmodel.SearchDocumentResult;
import socialhubmodel.SearchUsersRequest;
import socialhubmodel.SearchUsersResult;
import socialhubmodel.SendFileRequest;
import socialhubmodel.SendFileResult;
import socialhubmodel.UploadPictureRequest;
import socialhubmodel.UploadPictureResult;
import socialhubmodel.UserProfileRequest;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Lazily created singleton. Its instance fields cache preference values after their first read,
 * and its static fields hold the shared client builder and the lookups.
 */
public class CallService {
    /**
     * Monitor used by initializeMiviLorBuilder to set up the builder.
     */
    private static final Object lock = new Object();
    private static CallService instance;
    /**
     * Checked by initializeMiviLorBuilder both before and after it takes the lock, and skips the
     * builder setup when true.
     */
    protected static boolean initialized;
    /**
     * One builder is shared by every request this class makes. setRootUrl and
     * setHttpRequestInitializer change it in place, so each later build() starts from whatever the
     * previous caller left.
     */
    protected static MiviLorClient.MiviLorClientBuilder apiBuilder = new MiviLorClient.MiviLorClientBuilder(new NetHttpTransport(), new AndroidJsonFactory(), null);
    /**
     * The value "ZZ" counts as unknown here, so getUserCountryCode reads the stored COUNTRY_CODE
     * again.
     */
    private static String countryCode;
    /**
     * Stays null until getAppVersionCode first runs, and afterwards is always below 100000.
     */
    public static Integer appVersionCode = null;
    /**
     * Parsed form of the PREFIX_DETAILS JSON. loadPrefixDetails sets it, or clears it to null
     * after a failed load, and getPrefixesJson rebuilds it from preferences while it is null.
     */
    private static Prefixes prefixes;
    /**
     * Milliseconds added to the local clock before comparing with the token expiry. Null means it
     * has not yet been read from preferences.
     */
    private Long serverTimeOffset;
    /**
     * Token expiry in epoch milliseconds. A value of 0 means not loaded, so getFirebaseTokenExpiry
     * reads preferences again.
     */
    private Long firebaseTokenExpiry = 0L;
    /**
     * A null value makes getFirebaseToken read FIREBASE_TOKEN from preferences.
     */
    private String firebaseToken = null;        // cached value
    /**
     * Cached APP_PREFIX value. getServerUrl compares it with the requested prefix to choose the
     * default API root.
     */
    String appPrefix;
    /**
     * Cached USER_NAME value. Once it is non-null it is never read from preferences again.
     */
    String userName = null;


    /**
     * Updates only the static field and returns its argument. The country-code task's
     * onPostExecute also writes COUNTRY_CODE to preferences.
     */
    static String setCountryCode(String s) {
        countryCode = s;
        return s;
    }

    /**
     * Reads versionCode once into the static field and keeps the last five digits. For example,
     * 1200345 % 100000 gives 345, while a code of 345 stays as it is. If the package lookup fails,
     * the value stays 0.
     */
    private int getAppVersionCode(Context context) {
        if (appVersionCode == null) {
            appVersionCode = 0;
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersionCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
        }
        // Taking the remainder again on later calls changes nothing, because the stored value is
        // already below 100000.
        if (appVersionCode >= 100000) {
            appVersionCode = appVersionCode % 100000;
        }
        return appVersionCode;
    }

    /**
     * Creates the instance on first use with a plain null check.
     */
    public static CallService getDefaultInstance() {
        if (instance == null) {
            instance = new CallService();
        }
        return instance;
    }

    /**
     * Sends the local user's accept or decline answer to the server that the prefix maps to. For a
     * decline, onPreExecute reports success before any request and onPostExecute returns at once,
     * so errors from a decline never reach the callback. For an accept, the callback waits for the
     * server's status.
     */
    public void callResponse(final String remoteUserId, final boolean accepted, final Context context, final String prefix, final Callback callback) {
        // The user id and name are read on the calling thread and captured as finals for the
        // background task.
        final String localUserId = Global.getSharedPreference(context).getUserId();
        final String userName = getUserName(context);
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            // Runs on the UI thread before doInBackground, so a decline is confirmed without
            // waiting for the network.
            public void onPreExecute() {
                if (!accepted) {
                    callback.onSuccess();
                }
            }

            public Exception doInBackground(Void... params) {
                initializeMiviLorBuilder(context);
                // Cleared before any check can return, so the flag is true only after this call
                // gets a SUCCESS reply.
                CallActivity.statusReceived = false;
                if (localUserId == null || localUserId.isEmpty()) {
                    return new Exception("userId cannot be null or empty");
                }
                if (remoteUserId == null || remoteUserId.isEmpty()) {
                    return new Exception("remoteUserId cannot be null or empty");
                }
                // Null when the prefix table has not been loaded or the prefix is not in it. Both
                // cases produce the same "not loaded" error.
                String url = getServerUrl(prefix, context);
                if (url == null) {
                    return new Exception("prefix details are not loaded");
                }
                // Points the shared builder at the chosen server. The build() below sees this URL,
                // and so does any later call that does not set one.
                apiBuilder.setRootUrl(url);
                CallResponseRequest requestResponse = new CallResponseRequest();
                requestResponse.setUserId(localUserId);
                requestResponse.setRemoteUserId(remoteUserId);
                requestResponse.setAccepted(accepted);
                requestResponse.setAppPrefix(getAppPrefix(context));
                requestResponse.setUserName(userName);
                requestResponse.setAppPrefix(getAppPrefix(context));
                requestResponse.setFirebaseId(Global.getSharedPreference(context).getLiveTalkUserId());
                requestResponse.setToken(getFirebaseToken(context));
                MiviLorClient service = apiBuilder.build();
                CallResponseResult response;
                try {
                    response = service.callResponse(requestResponse).execute();
                } catch (IOException e) {
                    return e;
                }
                // The status fields are copied from the reply whatever the status is, so even a
                // failed reply overwrites what CallActivity held before.
                CallActivity.statusResponse = response.getStatusResponse();
                CallActivity.statusBody = response.getStatusBody();
                CallActivity.statusTitle = response.getStatusTitle();
                CallActivity.statusDescription = response.getStatusDescription();
                CallActivity.statusFlag = response.getStatusFlag();
                CallActivity.statusPackageName = response.getStatusPackageName();
                String status = response.getStatus();
                // The literal is compared first, so a null status counts as a failure here.
                if ("SUCCESS".equals(status)) {
                    CallActivity.statusReceived = true;
                    return null;
                }
                // The server's status string becomes the exception message that onError receives.
                return new Exception(status);
            }

            protected void onPostExecute(Exception result) {
                if (!accepted) {
                    return;
                }
                if (result != null) {
                    callback.onError(result);
                    return;
                }
                callback.onSuccess();
            }
        };
        task.execute();

    }

    /**
     * Sends one chat message through the server of the remote user's prefix. Only the first two
     * characters of remotePrefix choose the server, while the full string goes in the request, so
     * remotePrefix must be at least two characters long. For example, "abXYZ" routes to the "ab"
     * entry.
     */
    public void chatViaGCM(final String remoteUserId, final String msgId, final String message, final String remotePrefix, final Context context, final String av, final Callback callback) {
        final String localUserId = Global.getSharedPreference(context).getUserId();
        final String userName = getUserName(context);
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            public Exception doInBackground(Void... params) {
                initializeMiviLorBuilder(context);
                if (localUserId == null || localUserId.isEmpty()) {
                    return new Exception("userId cannot be null or empty");
                }
                if (remoteUserId == null || remoteUserId.isEmpty()) {
                    return new Exception("remoteUserId cannot be null or empty");
                }
                String url = getServerUrl(remotePrefix.substring(0, 2), context);
                if (url == null) {
                    return new Exception("prefix details are not loaded");
                }
                apiBuilder.setRootUrl(url);
                ChatRequest requestResponse = new ChatRequest();
                requestResponse.setUserId(localUserId);
                requestResponse.setRemoteUserId(remoteUserId);
                requestResponse.setUserName(userName);
                requestResponse.setMessageId(msgId);
                requestResponse.setMessage(message);
                requestResponse.setRemotePrefix(remotePrefix);
                requestResponse.setAv(av);
                requestResponse.setFirebaseId(Global.getSharedPreference(context).getLiveTalkUserId());
                requestResponse.setToken(getFirebaseToken(context));
                MiviLorClient service = apiBuilder.build();
                ChatResult response = null;
                try {
                    response = service.chat(requestResponse).execute();
                } catch (IOException e) {
                    return e;
                }
                String status = response.getStatus();
                // Any status other than SUCCESS is returned as an exception carrying that status,
                // and callback.onError receives it.
                if (!status.equals("SUCCESS")) {
                    return new Exception(status);
                }
                return null;
            }

            protected void onPostExecute(Exception result) {
                if (result != null) {
                    callback.onError(result);
                    return;
                }
                callback.onSuccess();
            }
        };
        task.execute();

    }

    /**
     * Caches the first non-null APP_PREFIX value. While the preference is missing, each call reads
     * it again and returns null.
     */
    public String getAppPrefix(Context context) {
        if (appPrefix != null) {
            return appPrefix;
        }
        appPrefix = Global.getSharedPreference(context).preferences.getString("APP_PREFIX", null);
        return appPrefix;
    }


    /**
     * Fetches the country code and city name for the current user. The city name is stored from
     * the background thread. The code is returned to onPostExecute, which caches and stores it.
     * Network failures, empty replies and errors while saving the city all return null, which
     * leaves COUNTRY_CODE unchanged.
     */
    public void getCountryCode(final Context context) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            public String doInBackground(Void... params) {
                initializeMiviLorBuilder(context);
                RequestParameters requestParameters = new RequestParameters();
                requestParameters.setUserId(Global.getSharedPreference(context).getUserId());
                requestParameters.setFirebaseId(Global.getSharedPreference(context).getLiveTalkUserId());
                requestParameters.setToken(getFirebaseToken(context));
                MiviLorClient service = apiBuilder.build();
                CountryCodeResult countryResponse = null;
                try {
                    countryResponse = service.countryCode(requestParameters).execute();
                } catch (IOException e) {
                    return null;
                }
                // The city is saved before the code is returned. An exception while saving it
                // discards the code as well.
                if (countryResponse != null && !countryResponse.isEmpty()) {
                    try {
                        if (countryResponse.getCityName() != null)
                            Global.getSharedPreference(context).preferences.edit().putString("CITY_NAME", countryResponse.getCityName()).apply();
                    } catch (Exception e) {
                        return null;
                    }
                    return countryResponse.getCode();
                }
                return null;
            }

            // This runs on the main thread. A failed lookup passes null here and leaves the stored
            // COUNTRY_CODE as it was.
            protected void onPostExecute(String result) {
                if (result == null) {
                    return;
                }
                setCountryCode(result);
                Global.getSharedPreference(context).preferences.edit().putString("COUNTRY_CODE", result).apply();
            }
        };
        task.execute();
    }

    /**
     * An empty version adds no count parameter to the URL.
     */
    public String getFBImageUrl(String userId, String type, Context context) {
        return getFBImageUrl(userId, type, context, "");
    }

    /**
     * Returns the cached token without checking its expiry. Only getTokenCheckAndSync refreshes
     * the token, and initializeMiviLorBuilder calls it before every request.
     */
    public String getFirebaseToken(Context context) {
        if (firebaseToken != null) return firebaseToken;
        firebaseToken = Global.getSharedPreference(context).preferences.getString("FIREBASE_TOKEN", null);
        return firebaseToken;
    }

    /**
     * A stored expiry of 0 is indistinguishable from not loaded, so in that case each call reads
     * preferences again.
     */
    public Long getFirebaseTokenExpiry(Context context) {
        if (firebaseTokenExpiry != 0) return firebaseTokenExpiry;
        firebaseTokenExpiry = Global.getSharedPreference(context).preferences.getLong("FIREBASE_TOKEN_EXPIRY", 0L);
        return firebaseTokenExpiry;
    }

    /**
     * Not cached, so each call reads PET_NAME afresh.
     */
    public String getPetName(Context context) {
        return Global.getSharedPreference(context).preferences.getString("PET_NAME", null);
    }

    /**
     * Parses PREFIX_DETAILS into the static table on first use. When nothing is stored it returns
     * null without caching, so a later call after loadPrefixDetails succeeds finds the data.
     */
    public Prefixes getPrefixesJson(Context context) {
        if (prefixes == null) {
            String prefixesString = Global.getSharedPreference(context).preferences.getString("PREFIX_DETAILS", null);
            if (prefixesString == null) {
                return null;
            }
            Gson gson = new Gson();
            prefixes = gson.fromJson(prefixesString, Prefixes.class);
        }
        return prefixes;
    }

    /**
     * Loaded once with a default of 0. Nothing in this class writes SERVER_TIME_OFFSET, so later
     * preference changes are not picked up through this field.
     */
    public long getServerTimeOffset(Context context) {
        if (serverTimeOffset != null) return serverTimeOffset;
        serverTimeOffset = Global.getSharedPreference(context).preferences.getLong("SERVER_TIME_OFFSET", 0L);
        return serverTimeOffset;
    }

    /**
     * Resolves a two-letter server prefix to a root URL. The prefix table must be loaded even for
     * the app's own prefix, because the check comes first. When the prefix equals the app prefix,
     * it returns the default API root. Otherwise it returns the url of the first matching table
     * entry, or null when there is none.
     */
    public String getServerUrl(String prefix, Context context) {

        if (getPrefixesJson(context) == null) {
            return null;
        }
        if (getAppPrefix(context).equals(prefix)) {
            return ClientCredentials.defaultApiRoot();
        }
        // getPrefixesJson has just filled the static field, so reading prefixes directly here sees
        // the parsed table.
        for (PrefixValue prefixValue : prefixes.values) {
            if (prefixValue.prefix.equals(prefix)) {
                return prefixValue.url;
            }
        }
        return null;
    }

    /**
     * Returns the cached token while the current time, shifted by the server time offset, is at or
     * before the stored expiry in milliseconds. Otherwise it asks Firebase for the user's token,
     * forces a refresh if that token has already expired, and stores the new token and expiry.
     * Tasks.await blocks and throws when called on the main thread, so this must run on a
     * background thread, as initializeMiviLorBuilder does inside each doInBackground. It returns
     * null when no user is signed in or any step fails, and it leaves the previously cached token
     * in place.
     */
    synchronized public String getTokenCheckAndSync(Context context) {
        //check token expiry and sync with firebase
        if ((System.currentTimeMillis() + getDefaultInstance().getServerTimeOffset(context)) <= getFirebaseTokenExpiry(context)) {
            return getFirebaseToken(context);  //expiry is in the future, no need to refresh the token
        }
        // The cached token is stale or missing, so the token is read from the signed-in Firebase
        // user.
        GetTokenResult tokenResult = null;
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser == null) return null;
        // Requests the user's current ID token without forcing a refresh. The expiry of that token
        // is checked below.
        Task<GetTokenResult> getTokenResult = currentUser.getIdToken(false);

        try {
            // Blocks until the task completes. A failed task throws ExecutionException, which
            // returns null.
            Tasks.await(getTokenResult);
        } catch (ExecutionException | InterruptedException e) {
            return null;
        }
        try {
            tokenResult = getTokenResult.getResult();
        } catch (Exception ne) {
            return null;
        }
        if (tokenResult == null) return null;
        try {
            // The expiration timestamp is in seconds, and it is scaled to milliseconds to match
            // System.currentTimeMillis. For example, 5000 s becomes 5,000,000 ms. If the clock
            // plus offset reads 5,000,001, the token counts as expired and a forced refresh
            // follows.
            long expiry = tokenResult.getExpirationTimestamp() * 1000;
            // The comparison is strict, so a time exactly equal to the expiry still counts as
            // valid, just as the <= check at the top of the method treats it.
            boolean expired = (System.currentTimeMillis() + getServerTimeOffset(context)) > expiry;

            if (expired) {
                // Forces Firebase to issue a new token, and its result replaces tokenResult.
                Task<GetTokenResult> forceRefreshtask = currentUser.getIdToken(true);

                try {
                    Tasks.await(forceRefreshtask);
                } catch (ExecutionException | InterruptedException e) {
                    return null;
                }

                try {
                    tokenResult = forceRefreshtask.getResult();
                } catch (Exception ne) {
                    return null;
                }

                if (tokenResult == null) return null;
            }
        } catch (NullPointerException ne) {
            return null;
        }
        String token = tokenResult.getToken();
        // Stores the new token, its expiry in milliseconds and the sign-in provider both in the
        // fields and in preferences. The next getFirebaseToken call then returns this token.
        setFirebaseToken(token, tokenResult.getExpirationTimestamp() * 1000, tokenResult.getSignInProvider(), context);
        return token;
    }

    /**
     * Returns the cached code unless it is missing or "ZZ". It then reads COUNTRY_CODE with "ZZ"
     * as the default, so until a lookup succeeds every call goes back to preferences.
     */
    public String getUserCountryCode(Context context) {
        if (countryCode != null && !"ZZ".equals(countryCode)) {
            return countryCode;
        }
        countryCode = Global.getSharedPreference(context).preferences.getString("COUNTRY_CODE", "ZZ");
        return countryCode;
    }

    public String getUserDefaultPicture(Context context) {
        return Global.getSharedPreference(context).preferences.getString("DEFAULT_PICTURE", null);
    }

    /**
     * registerForChat stores its userPictureUrl argument under USER_FB_ID.
     */
    public String getUserFBId(Context context) {
        return Global.getSharedPreference(context).preferences.getString("USER_FB_ID", null);
    }

    public String getUserId(Context context) {
        return Global.getSharedPreference(context).getUserId();
    }

    /**
     * After the first non-null read, this keeps returning the cached name even if USER_NAME
     * changes later in preferences.
     */
    public String getUserName(Context context) {
        if (userName != null) {
            return userName;
        }
        userName = Global.getSharedPreference(context).preferences.getString("USER_NAME", null);
        return userName;
    }

    //must call this method before making any other api call
    public void initializeMiviLorBuilder(Context context) {

        // The unlocked check skips the lock when setup is already marked done. The check inside
        // the lock covers a thread that waited while another one finished.
        if (!initialized) {
            synchronized (lock) {
                // another thread may have initialized it while we were waiting for the lock
                if (initialized) {
                    return;
                }
                // Stored in the static field, so later getAppVersionCode calls return it without a
                // package lookup.
                appVersionCode = getDefaultInstance().getAppVersionCode(context);
                // The application name is the app prefix, a slash and the version code. For
                // example, prefix "xy" with version 345 gives "xy/345".
                String appInfo = getDefaultInstance().getAppPrefix(context) + "/" + (appVersionCode % 100000);
                apiBuilder.setApplicationName(appInfo);
                // Sets the default root. Most request methods then replace it with their own
                // server's URL before building.
                apiBuilder.setRootUrl(ClientCredentials.defaultApiRoot());
            }
        }
        //refresh the firebase token if needed
        getTokenCheckAndSync(context);
    }


    /**
     * Asks the server to ring the remote user. The caller's name is chosen on the UI thread. With
     * addPetNameIfNull false and no stored name, null is sent. With it true, the pet name is sent
     * and flagged as one, or "Anonymous" is sent when there is no pet name either. On SUCCESS the
     * reply's listener status is stored in MyFcmListenerService.status.
     */
    public void initiateCall(final String remoteUserId, final boolean video, final Context context, final String prefix, final boolean addPetNameIfNull, final Callback callback) {
        final String localUserId = Global.getSharedPreference(context).getUserId();
        String storedName = getUserName(context);
        String sentName = storedName;
        boolean isPetName = false;
        // A stored user name always wins. The flag only matters when the name is null.
        if (addPetNameIfNull && storedName == null) {
            storedName = getPetName(context);
            if (storedName != null) {
                isPetName = true;
                sentName = storedName;
            } else {
                sentName = "Anonymous";
            }
        }
        final String userName = sentName;
        final boolean isPetNameFinal = isPetName;
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            public Exception doInBackground(Void... params) {
                initializeMiviLorBuilder(context);
                // Cleared here as well. This method never sets it to true, unlike callResponse.
                CallActivity.statusReceived = false;
                if (localUserId == null || localUserId.isEmpty()) {
                    return new Exception("userId cannot be null or empty");
                }
                if (remoteUserId == null || remoteUserId.isEmpty()) {
                    return new Exception("remoteUserId cannot be null or empty");
                }
                String url = getServerUrl(prefix, context);
                if (url == null) {
                    return new Exception("prefix details are not loaded");
                }
                apiBuilder.setRootUrl(url);
                InitiateCallRequest requestResponse = new InitiateCallRequest();
                requestResponse.setUserId(localUserId);
                requestResponse.setRemoteUserId(remoteUserId);
                requestResponse.setUserName(userName);
                requestResponse.setVideo(video);
                requestResponse.setIsPetName(isPetNameFinal);
                requestResponse.setAppPrefix(getAppPrefix(context));
                requestResponse.setFirebaseId(Global.getSharedPreference(context).getLiveTalkUserId());
                requestResponse.setToken(getFirebaseToken(context));
                MiviLorClient service = apiBuilder.build();
                InitiateCallResult response;
                try {
                    response = service.initiateCall(requestResponse).execute();
                } catch (IOException e) {
                    return e;
                }
                String status = response.getStatus();
                if (!status.equals("SUCCESS")) {
                    return new Exception(status);
                }
                MyFcmListenerService.status = response.getListenerStatus();
                return null;
            }

            protected void onPostExecute(Exception result) {
                if (result != null) {
                    callback.onError(result);
                    return;
                }
                callback.onSuccess();
            }
        };
        task.execute();
    }


    /**
     * Sends an invitation through the server of the remote prefix's first two characters. The name
     * always falls back to the pet name and then "Anonymous", without a flag. The fbId is sent
     * only when no default picture is stored, and otherwise it is null.
     */
    public void inviteFriend(final String remoteUserId, final boolean isVideo, final String invitationMessage, final String remotePrefix, final Context context, final Callback callback) {
        final String localUserId = Global.getSharedPreference(context).getUserId();
        String storedName = getUserName(context);
        String userName = storedName;
        String fbId = null;
        boolean isPetName = false;
        if (storedName == null) {
            storedName = getPetName(context);
            if (storedName != null) {
                isPetName = true;
                userName = storedName;
            } else {
                userName = "Anonymous";
            }
        }

        // fbId is filled only for a user without a DEFAULT_PICTURE entry.
        if (getUserDefaultPicture(context) == null) {
            fbId = getUserFBId(context);
        }
        final String userNameF = userName;
        final String fbIdF = fbId;
        final boolean isPetNameFinal = isPetName;
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            public Exception doInBackground(Void... params) {
                initializeMiviLorBuilder(context);
                if (localUserId == null || localUserId.isEmpty()) {
                    return new Exception("userId cannot be null or empty");
                }
                if (remoteUserId == null || remoteUserId.isEmpty()) {
                    return new Exception("remoteUserId cannot be null or empty");
                }
                // remotePrefix must be at least two characters long. A shorter value throws on the
                // background thread.
                String url = getServerUrl(remotePrefix.substring(0, 2), context);
                if (url == null) {
                    return new Exception("prefix details are not loaded");
                }
                apiBuilder.setRootUrl(url);
                InviteRequest requestResponse = new InviteRequest();
                requestResponse.setUserId(localUserId);
                requestResponse.setRemoteUserId(remoteUserId);
                requestResponse.setUserName(userNameF);
                requestResponse.setVideo(isVideo);
                requestResponse.setInvitationMessage(invitationMessage);
                requestResponse.setRemotePrefix(remotePrefix);
                requestResponse.setFbId(fbIdF);
                requestResponse.setIsPetName(isPetNameFinal);
                requestResponse.setFirebaseId(Global.getSharedPreference(context).getLiveTalkUserId());
                requestResponse.setToken(getFirebaseToken(context));
                MiviLorClient service = apiBuilder.build();
                InviteResult response;
                try {
                    response = service.inviteRequest(requestResponse).execute();
                } catch (IOException e) {
                    return e;
                }
                String status = response.getStatus();
                if (!status.equals("SUCCESS")) {
                    return new Exception(status);
                }
                return null;
            }

            protected void onPostExecute(Exception result) {
                if (result != null) {
                    callback.onError(result);
                    return;
                }
                callback.onSuccess();
            }
        };
        task.execute();

    }

    /**
     * Returns the isFbId flag of the first table entry with this prefix. It returns null when the
     * table is not loaded or has no such prefix, so callers must check before unboxing.
     */
    public Boolean isFbUser(String appPrefix, Context context) {
        if (getPrefixesJson(context) == null) {
            return null;
        }
        for (PrefixValue prefixValue : prefixes.values) {
            if (prefixValue.prefix.equals(appPrefix)) {
                return prefixValue.isFbId;
            }
        }
        return null;
    }


    /**
     * Fetches the prefix table as a JSON string on the background thread. On the UI thread it then
     * stores and parses that string, or reports failure. The callback may be null.
     */
    public void loadPrefixDetails(final Context context, final Callback callback) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            public String doInBackground(Void... params) {
                initializeMiviLorBuilder(context);
                RequestParameters requestParameters = new RequestParameters();
                requestParameters.setUserId(Global.getSharedPreference(context).getUserId());
                requestParameters.setFirebaseId(Global.getSharedPreference(context).getLiveTalkUserId());
                requestParameters.setToken(getFirebaseToken(context));
                MiviLorClient service = apiBuilder.build();
                PrefixDetailsResult response = null;
                try {
                    response = service.prefixDetails(requestParameters).execute();
                } catch (IOException e) {
                    return null;
                }
                if (response == null || response.isEmpty()) {
                    return null;
                }
                return response.getPrefixDetails();
            }

            protected void onPostExecute(String result) {
                if (result == null) {
                    // Clearing the in-memory table does not delete the stored PREFIX_DETAILS, so
                    // the next getPrefixesJson call parses the last saved copy again.
                    prefixes = null;
                    if (callback != null) {
                        callback.onError(new IOException("failed to load prefix details"));
                    }
                    return;
                }
                // The raw JSON is saved before parsing, so a later process can rebuild the table
                // through getPrefixesJson without a request.
                SharedPreferences.Editor localEditor = Global.getSharedPreference(context).preferences.edit();
                localEditor.putString("PREFIX_DETAILS", result);
                localEditor.apply();
                Gson gson = new Gson();
                prefixes = gson.fromJson(result, Prefixes.class);
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        };
        task.execute();
    }


    /**
     * Sends the user's display name to the trending endpoint without any feedback. The name falls
     * back to the pet name and then "Anonymous". The request goes to whatever root URL the shared
     * builder last held, and network errors are dropped.
     */
    public void pushToTrending(final Context context) {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            public Void doInBackground(Void... params) {
                initializeMiviLorBuilder(context);
                RequestParameters requestParameters = new RequestParameters();
                requestParameters.setUserId(Global.getSharedPreference(context).getUserId());
                requestParameters.setFirebaseId(Global.getSharedPreference(context).getLiveTalkUserId());
                requestParameters.setToken(getFirebaseToken(context));
                String userName = getUserName(context);
                boolean isPetName = false;
                if (userName == null) {
                    userName = getPetName(context);
                    if (userName == null) {
                        userName = "Anonymous";
                    } else {
                        isPetName = true;
                    }
                }
                requestParameters.setUserName(userName);
                requestParameters.setIsPetName(isPetName);
                MiviLorClient service = apiBuilder.build();
                try {
                    service.pushToTrending(requestParameters).execute();
                } catch (IOException e) {
                }
                return null;
            }

        };
        task.execute();
    }


    /**
     * Registers the user with the chat backend once. GCM_ID is checked on the calling thread, and
     * when it is missing, onError fires before any task starts. When REGID_SEND_TO_SERVER is
     * already true, the task returns success without sending anything.
     */
    public void registerForChat(final String localUserId, final String userName, final String userLocation, final String userPictureUrl, final String cloudProjectId, final Integer appType, final Context context, final Callback callback) {
        final String regId = Global.getSharedPreference(context).preferences.getString("GCM_ID", null);
        if (regId == null) {
            callback.onError(new Exception("Failed to get registration token, try again!"));
            return;
        }
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            public Exception doInBackground(Void... params) {
                initializeMiviLorBuilder(context);
                if (!Global.getSharedPreference(context).preferences.getBoolean("REGID_SEND_TO_SERVER", false)) {
                    if (localUserId == null || localUserId.isEmpty()) {
                        return new Exception("userId cannot be null or empty");
                    }
                    if (cloudProjectId == null || cloudProjectId.isEmpty()) {
                        return new Exception("userId cannot be null or empty");
                    }
                    // The id sent is the package name, a dot and the local id. For example,
                    // package "a.b" with id "42" gives "a.b.42".
                    final String userIdWithPrefix = context.getPackageName() + "." + localUserId;
                    if (regId == null) {
                        return new IOException("Slower network, try after some time.");
                    }

                    UserProfileRequest requestParams = new UserProfileRequest();
                    requestParams.setUserId(userIdWithPrefix);
                    requestParams.setRegId(regId);
                    requestParams.setUserName(userName);
                    requestParams.setLocation(userLocation);
                    requestParams.setPictureUrl(userPictureUrl);
                    requestParams.setAppType(appType);
                    requestParams.setFirebaseId(Global.getSharedPreference(context).getLiveTalkUserId());
                    requestParams.setToken(getFirebaseToken(context));
                    MiviLorClient service = apiBuilder.build();
                    RegisterUserResult response;
                    try {
                        response = service.registerUser(requestParams).execute();
                    } catch (IOException e) {
                        return e;
                    }
                    // An empty reply is reported as AUTH_FAILED, and the registration flag stays
                    // false, so a later call tries again.
                    if (response == null || response.isEmpty()) {
                        return new Exception("AUTH_FAILED");
                    }
                    // The server may return its own id, which replaces the local one in USER_ID.
                    // Without one, the local id is kept.
                    String proUserId = localUserId;
                    if (response.getUserId() != null) {
                        proUserId = response.getUserId();
                    }

                    // commit() writes synchronously on this background thread, so the stored
                    // values are in place before onPostExecute calls the callback.
                    Global.getSharedPreference(context).preferences.edit()
                            .putBoolean("REGID_SEND_TO_SERVER", true)
                            .putString("USER_ID", proUserId)
                            .putString("USER_FB_ID", userPictureUrl)
                            .putString("USER_NAME", userName)
                            .putString("GOOGLE_CLOUD_PROJECT_ID", cloudProjectId)
                            .putString("XMPP_PWD", response.getXmppPassword())
                            .putString("XMPP_SERVER", response.getXmppServer())
                            .putString("DEFAULT_PICTURE", response.getDefaultPicture())
                            .commit();
                }
                return null;
            }

            protected void onPostExecute(Exception result) {
                if (result != null) {
                    callback.onError(result);
                    return;
                }
                callback.onSuccess();
            }
        };
        task.execute();
    }


    /**
     * Reports a user whose id begins with its two-character server prefix. For example, "ab123"
     * goes to the "ab" server as user id "123". The task's result is not passed on, so failures
     * are silent.
     */
    public void reportUser(final String remoteUserId, final Context context) {
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            public Exception doInBackground(Void... params) {
                initializeMiviLorBuilder(context);
                if (remoteUserId == null || remoteUserId.isEmpty()) {
                    return new Exception("remoteUserId cannot be null or empty");
                }
                String url = getServerUrl(remoteUserId.substring(0, 2), context);
                if (url == null) {
                    return new Exception("prefix details are not loaded");
                }
                apiBuilder.setRootUrl(url);
                // Adds an admin header to each request when the app is built debuggable. The
                // initializer stays on the shared builder, so requests built later by other
                // methods carry it too.
                apiBuilder.setHttpRequestInitializer(new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest httpRequest) {
                        HttpHeaders headers = httpRequest.getHeaders();
                        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                            headers.set("admin", "Y");
                        }
                        httpRequest.setHeaders(headers);
                    }
                });
                RequestParameters requestResponse = new RequestParameters();
                requestResponse.setUserId(remoteUserId.substring(2));
                requestResponse.setFirebaseId(Global.getSharedPreference(context).getLiveTalkUserId());
                requestResponse.setToken(getFirebaseToken(context));
                MiviLorClient service = apiBuilder.build();
                try {
                    service.reportUser(requestResponse).execute();
                } catch (IOException e) {
                    return e;
                }
                return null;
            }

            protected void onPostExecute(Exception result) {


            }
        };
        task.execute();
    }


    /**
     * Looks up users from a list of mobile hashes, using the "vv" server or the default server URL
     * when that prefix cannot be resolved. With no local user id, it reports success without a
     * request. Found users go into CallActivity.searchUsersObj.
     */
    public void searchUsersInDocument(final String mobileHashes, final String packageDocId, final Context context, final boolean recentSearches, final Callback callback) {
        final String localUserId = Global.getSharedPreference(context).getUserId();
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            public Exception doInBackground(Void... params) {
                initializeMiviLorBuilder(context);
                if (localUserId == null || localUserId.isEmpty()) {
                    return null;
                }
                String url = getServerUrl("vv", context);
                if (url == null) {
                    // This falls back only when getServerUrl returns null, which covers both an
                    // unloaded table and a missing "vv" entry.
                    url = ClientCredentials.defaultServerUrl;
                }
                if (url == null) {
                    return new Exception("prefix details are not loaded");
                }
                apiBuilder.setRootUrl(url);
                SearchDocumentRequest requestResponse = new SearchDocumentRequest();
                requestResponse.setUserId(localUserId);
                requestResponse.setMobileHashes(mobileHashes);
                requestResponse.setPackageDocId(packageDocId);
                requestResponse.setAppPrefix(getAppPrefix(context));
                requestResponse.setFirebaseId(Global.getSharedPreference(context).getLiveTalkUserId());
                requestResponse.setToken(getFirebaseToken(context));
                SharedPreferences prefs = Global.getSharedPreference(context).preferences;
                // The saved cursor is read and then removed before the request, because putString
                // with null removes the key. If the request cannot be sent, the cursor is put back
                // for the next recent search.
                if (recentSearches) {
                    requestResponse.setCursor(prefs.getString("LAST_DOC_CURSOR", null));
                    prefs.edit().putString("LAST_DOC_CURSOR", null).apply();
                }
                MiviLorClient service = apiBuilder.build();
                SearchDocumentResult response = null;
                try {
                    response = service.searchDocUsersName(requestResponse).execute();
                } catch (IOException e) {
                    if (recentSearches) {
                        prefs.edit().putString("LAST_DOC_CURSOR", requestResponse.getCursor()).apply();
                    }
                    return e;
                }
                // A status other than SUCCESS returns here, so a cursor removed above is not put
                // back.
                String status = response.getStatus();
                if (!status.equals("SUCCESS")) {
                    return new Exception(status);
                }
                CallActivity.searchUsersObj = response.getUsers();
                // The cursor from the reply is saved even when recentSearches is false, and a null
                // cursor removes the key.
                prefs.edit().putString("LAST_DOC_CURSOR", response.getCursor()).apply();
                return null;
            }

            protected void onPostExecute(Exception result) {
                if (result != null) {
                    callback.onError(result);
                    return;
                }
                callback.onSuccess();
            }
        };
        task.execute();
    }


    public void searchUsersRestAPI(final String mobileNumber, final Context context, final Callback callback) {
        final String localUserId = Global.getSharedPreference(context).getUserId();
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            public Exception doInBackground(Void... params) {
                initializeMiviLorBuilder(context);

                // With no stored user id, the task returns null, which reports success without
                // sending anything.
                if (localUserId == null || localUserId.isEmpty()) {
                    return null;
                }
                SearchUsersRequest requestResponse = new SearchUsersRequest();
                requestResponse.setUserId(localUserId);
                requestResponse.setMobileNumber(mobileNumber);
                requestResponse.setAppPrefix(getAppPrefix(context));
                requestResponse.setFirebaseId(Global.getSharedPreference(context).getLiveTalkUserId());
                requestResponse.setToken(getFirebaseToken(context));
                // The root URL is whatever the shared builder last held. A network error below
                // reaches the callback, and searchUsersObj keeps its earlier value.
                MiviLorClient service = apiBuilder.build();
                SearchUsersResult response = null;
                try {
                    response = service.searchUsersName(requestResponse).execute();
                } catch (IOException e) {
                    return e;
                }
                String status = response.getStatus();
                if (!status.equals("SUCCESS")) {
                    return new Exception(status);
                }
                CallActivity.searchUsersObj = response.getUsers();
                return null;
            }

            protected void onPostExecute(Exception result) {
                if (result != null) {
                    callback.onError(result);
                    return;
                }
                callback.onSuccess();
            }
        };
        task.execute();
    }


    /**
     * Notifies the remote user about a shared file. Unlike chatViaGCM and inviteFriend, the whole
     * remotePrefix selects the server here, so it must match a table prefix exactly.
     */
    public void sendFile(final String remoteUserId, final String fileId, final int type, final String mimeType, final String remotePrefix, final Context context, final String av, final Callback callback) {
        final String localUserId = Global.getSharedPreference(context).getUserId();
        final String localUserName = getUserName(context);
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            public Exception doInBackground(Void... params) {
                initializeMiviLorBuilder(context);
                if (localUserId == null || localUserId.isEmpty()) {
                    return new Exception("userId cannot be null or empty");
                }
                if (remoteUserId == null || remoteUserId.isEmpty()) {
                    return new Exception("remoteUserId cannot be null or empty");
                }
                String url = getServerUrl(remotePrefix, context);
                if (url == null) {
                    return new Exception("prefix details are not loaded");
                }
                apiBuilder.setRootUrl(url);
                SendFileRequest requestResponse = new SendFileRequest();
                requestResponse.setUserId(localUserId);
                requestResponse.setRemoteUserId(remoteUserId);
                requestResponse.setUserName(localUserName);
                requestResponse.setType(type);
                requestResponse.setFileId(fileId);
                requestResponse.setMimeType(mimeType);
                requestResponse.setAv(av);
                requestResponse.setFirebaseId(Global.getSharedPreference(context).getLiveTalkUserId());
                requestResponse.setToken(getFirebaseToken(context));
                MiviLorClient service = apiBuilder.build();
                SendFileResult response;
                try {
                    response = service.sendFile(requestResponse).execute();
                } catch (IOException e) {
                    return e;
                }
                String status = response.getStatus();
                if (!status.equals("SUCCESS")) {
                    return new Exception(status);
                }
                return null;
            }

            protected void onPostExecute(Exception result) {
                if (result != null) {
                    callback.onError(result);
                    return;
                }
                callback.onSuccess();
            }
        };
        task.execute();
    }


    /**
     * Sends a message through the StrangerChat client. That client is built fresh each time with
     * its own default root and is not affected by the shared builder's URL.
     * initializeMiviLorBuilder still runs so that the token sent is current. The callback may be
     * null.
     */
    public void sendMsgToStranger(final String type, final String body, final String from, final Context context, final Callback callback) {
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            public Exception doInBackground(Void... params) {
                initializeMiviLorBuilder(context);


                StrangerChat.Builder strangerChatBuilder = new StrangerChat.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null);
                // Uses the same "prefix/version" application name format as the shared builder.
                strangerChatBuilder.setApplicationName(getAppPrefix(context) + "/" + getAppVersionCode(context));
                StrangerChat strangerChat = strangerChatBuilder.build();
                CallServiceIncomingMsg message = new CallServiceIncomingMsg();
                message.setFrom(from);
                message.setType(type);
                message.setBody(body);
                message.setAppPrefix(getAppPrefix(context));
                message.setFirebaseId(Global.getSharedPreference(context).getLiveTalkUserId());
                message.setToken(getFirebaseToken(context));
                try {
                    strangerChat.sendMsgWithFB(message).execute();
                } catch (IOException e) {
                    return e;
                }
                return null;
            }

            protected void onPostExecute(Exception result) {
                if (callback != null) {
                    if (result != null) {
                        callback.onError(result);
                        return;
                    }
                    callback.onSuccess();
                }
            }
        };
        task.execute();
    }


    /**
     * Same as the full form, with the share-location flag passed as null.
     */
    public void setCallActivityStatus(Integer response, Integer body, String title, String description, boolean status, String packageName) {
        setCallActivityStatus(response, body, title, description, status, packageName, null);
    }


    /**
     * The expiry must be in epoch milliseconds, because getTokenCheckAndSync compares it with the
     * clock in milliseconds. The fields change at once, while apply() writes the preferences
     * asynchronously.
     */
    public void setFirebaseToken(String token, long expiry, String provider, Context context) {
        firebaseTokenExpiry = expiry;
        firebaseToken = token;
        Global.identityProvider = provider;
        Global.getSharedPreference(context).preferences.edit().putString("FIREBASE_TOKEN", firebaseToken).putLong("FIREBASE_TOKEN_EXPIRY", firebaseTokenExpiry).putString("IDENTITY_PROVIDER", provider).apply();
    }


    /**
     * Writes the given package name straight into the listener's static status field.
     */
    public void setMyGcmListenerServiceStatus(String packageName) {
        MyFcmListenerService.status = packageName;
    }


    /**
     * Sends a profile-picture value to whatever root URL the shared builder last held. The reply
     * is ignored, so only an IOException counts as failure. The callback may be null.
     */
    public void setProfilePicture(final String userId, final String value, final Context context, final Callback callback) {
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            public Exception doInBackground(Void... params) {
                initializeMiviLorBuilder(context);
                ProfilePictureRequest requestResponse = new ProfilePictureRequest();
                requestResponse.setUserId(userId);
                requestResponse.setValue(value);
                requestResponse.setFirebaseId(Global.getSharedPreference(context).getLiveTalkUserId());
                requestResponse.setToken(getFirebaseToken(context));
                MiviLorClient service = apiBuilder.build();
                try {
                    service.setProfilePicture(requestResponse).execute();
                } catch (IOException e) {
                    return e;
                }
                return null;
            }

            protected void onPostExecute(Exception result) {
                if (callback != null) {
                    if (result != null) {
                        callback.onError(result);
                        return;
                    }
                    callback.onSuccess();
                }
            }
        };
        task.execute();
    }


    public void start(String remoteUserId, boolean videoCall, Context context, String localUserId, final boolean sendINC, boolean enableChat, final boolean musicPlayer, final Callback callback) {
        // sendINC is the live-talk flag (the LIVETALK push handlers set it). The stranger service
        // tells both users of a pair, so both open the call this way: the one whose live-talk id
        // orders first sends the offer, the order in which both name the call's room.
        boolean initiator = !sendINC || Global.getSharedPreference(context).getLiveTalkUserId().compareTo(remoteUserId) < 0;
        // Fills in the defaults: friends feature off, empty name, location and picture, and the
        // video size, signalling URL and ICE servers from CallActivity. For example, with
        // live-talk ids "a1" and "b2", "a1".compareTo("b2") < 0 makes the "a1" side the initiator
        // and the other side not.
        start(remoteUserId, videoCall, context, localUserId, sendINC, enableChat, musicPlayer, false, false, "", "", "",
                CallActivity.videoWidth, CallActivity.videoHeight, CallActivity.signallingUrl(), CallActivity.ICE_SERVERS, initiator, null, false, callback);
    }

    /**
     * Uploads contacts for matching, using whatever root URL the shared builder last held. The
     * matches go into CallActivity.matchingUsersObj. With no local user id, it reports success
     * without a request.
     */
    public void syncMobileNumbers(final List<Contact> contacts, final Context context, final boolean replaceList, final Callback callback) {
        final String localUserId = Global.getSharedPreference(context).getUserId();
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            public Exception doInBackground(Void... params) {
                initializeMiviLorBuilder(context);
                if (localUserId == null || localUserId.isEmpty()) {
                    return null;
                }

                FetchFriendsRequest requestResponse = new FetchFriendsRequest();
                requestResponse.setUserId(localUserId);
                requestResponse.setContacts(contacts);
                requestResponse.setReplaceList(replaceList);
                requestResponse.setFirebaseId(Global.getSharedPreference(context).getLiveTalkUserId());
                requestResponse.setToken(getFirebaseToken(context));
                MiviLorClient service = apiBuilder.build();
                FetchFriendsResult response = null;
                try {
                    response = service.fetchFriends(requestResponse).execute();
                } catch (IOException e) {
                    return e;
                }
                String status = response.getStatus();
                if (!status.equals("SUCCESS")) {
                    return new Exception(status);
                }
                CallActivity.matchingUsersObj = response.getMatchingUsers();
                return null;
            }

            protected void onPostExecute(Exception result) {
                if (result != null) {
                    callback.onError(result);
                    return;
                }
                callback.onSuccess();
            }
        };
        task.execute();
    }

    public void updateProfileInfo(String userId, String name, String location, String pictureUrl, Integer appType, Context context, Callback callback) {

        // Same as the full form with a null regId.
        updateProfileInfo(userId, name, location, pictureUrl, appType, context, null, callback);
    }

    //send reg id to server
    @Deprecated
    public void updateRegIdToServer(Context context, Callback callback) {
        // The application context is captured so the asynchronous listener holds no
        // Activity-scoped context.
        final Context fContext = context.getApplicationContext();
        final SharedPreferences prefs = Global.getSharedPreference(fContext).preferences;
        final String userId = Global.getSharedPreference(fContext).getUserId();
        // Without a stored user id, it returns without calling the callback at all.
        if (userId == null) {
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // On failure a Crashlytics exception is recorded and callback gets the error.
                if (!task.isSuccessful()) {
                    Exception e = task.getException();
                    FirebaseCrashlytics.getInstance().recordException(new Exception("FirebaseToken is null"));
                    callback.onError(e);
                    return;
                }
                // Get new FCM registration token
                String token = task.getResult();
                // Only the new messaging token is sent. Name, location, picture and app type go as
                // null.
                updateProfileInfo(userId, null, null, null, null, fContext, token, callback);

            }
        });
    }


    /**
     * Submits an uploaded picture for checking. The server's safe-for-work verdict decides the
     * outcome, and a false verdict becomes an error. The root URL is whatever the shared builder
     * last held, and the callback may be null.
     */
    public void uploadPicture(final String url, final boolean issafeForWork, final String pictureId, final String pictureUrl, final Context context, final Callback callback) {
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            public Exception doInBackground(Void... params) {
                initializeMiviLorBuilder(context);
                UploadPictureRequest requestResponse = new UploadPictureRequest();
                requestResponse.setUrl(url);
                requestResponse.setSafeForWork(issafeForWork);
                requestResponse.setPictureId(pictureId);
                requestResponse.setPictureUrl(pictureUrl);
                requestResponse.setFirebaseId(Global.getSharedPreference(context).getLiveTalkUserId());
                requestResponse.setToken(getFirebaseToken(context));
                MiviLorClient service = apiBuilder.build();
                UploadPictureResult response;
                try {
                    response = service.uploadPicture(requestResponse).execute();
                } catch (IOException e) {
                    return e;
                }
                if (!response.isSafeForWork()) {
                    return new Exception("uploadPicture: not safe for work");
                }
                return null;
            }

            protected void onPostExecute(Exception result) {
                if (callback != null) {
                    if (result != null) {
                        callback.onError(result);
                        return;
                    }
                    callback.onSuccess();
                }
            }
        };
        task.execute();
    }

    /*===== Synchronous methods=============*/

    public String getFBImageUrl(String userId, String type, Context context, String version) {
        // Builds the picture URL from the table entry of the id's first two characters. It strips
        // "_ah/api/" from that entry's url and appends getfbpic with the rest of the id, the type
        // and an optional count. For example, "ab77", "large" and version "3" give the "ab" base
        // followed by getfbpic?id=77&type=large&count=3. The result is null when the table is
        // missing or the prefix is unknown.
        if (getPrefixesJson(context) == null) {
            return null;
        }

        String prefix = userId.substring(0, 2);
        String count = "";
        if (version != null && !version.equals("")) {
            count = "&count=" + version;
        }

        for (PrefixValue prefixValue : prefixes.values) {
            if (prefixValue.prefix.equals(prefix)) {
                return prefixValue.url.replace("_ah/api/", "") + "getfbpic?id=" + userId.substring(2) + "&type=" + type + count;
            }
        }
        return null;
    }

    /**
     * Fills the CallActivity status fields directly, without a server reply. A null response or
     * body becomes -1, statusReceived becomes true, and the share-location flag is passed on as
     * given, null included.
     */
    public void setCallActivityStatus(Integer response, Integer body, String title, String description, boolean status, String packageName, Boolean isShareLocationEnable) {
        if (response != null) {
            CallActivity.statusResponse = response;
        } else {
            CallActivity.statusResponse = -1;
        }
        if (body != null) {
            CallActivity.statusBody = body;
        } else {
            CallActivity.statusBody = -1;
        }
        CallActivity.statusTitle = title;
        CallActivity.statusDescription = description;
        CallActivity.statusFlag = status;
        CallActivity.statusPackageName = packageName;
        CallActivity.statusReceived = true;
        CallActivity.shareLocationEnabled = isShareLocationEnable;
    }

    /**
     * Starts a call as the stored user. sendINC is false, so the caller always becomes the
     * initiator.
     */
    public void start(String remoteUserId, boolean videoCall, Context context, final Callback callback) {
        start(remoteUserId, videoCall, context, null, false, callback);
    }


    /**
     * Sends profile fields to whatever root URL the shared builder last held. Null arguments are
     * sent as null, and only an IOException counts as failure. The callback may be null.
     */
    public void updateProfileInfo(final String userId, final String name, final String location, final String pictureUrl, final Integer appType, final Context context, final String regId, final Callback callback) {
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            public Exception doInBackground(Void... params) {
                initializeMiviLorBuilder(context);
                UserProfileRequest requestParams = new UserProfileRequest();
                requestParams.setUserId(userId);
                requestParams.setUserName(name);
                requestParams.setLocation(location);
                requestParams.setPictureUrl(pictureUrl);
                requestParams.setAppType(appType);
                requestParams.setRegId(regId);
                requestParams.setFirebaseId(Global.getSharedPreference(context).getLiveTalkUserId());
                requestParams.setToken(getFirebaseToken(context));
                MiviLorClient service = apiBuilder.build();
                try {
                    service.updateProfileInfo(requestParams).execute();
                } catch (IOException e) {
                    return e;
                }
                return null;
            }

            protected void onPostExecute(Exception result) {
                if (callback != null) {
                    if (result != null) {
                        callback.onError(result);
                        return;
                    }
                    callback.onSuccess();
                }
            }
        };
        task.execute();
    }

    public void start(final String remoteUserId, final boolean videoCall, final Context context, final String localUserId, final Callback callback) {
        start(remoteUserId, videoCall, context, localUserId, false, callback);
    }

    public void start(final String remoteUserId, final boolean videoCall, final Context context, final String localUserId, final boolean sendINC, final Callback callback) {
        start(remoteUserId, videoCall, context, localUserId, sendINC, false, callback);
    }

    /**
     * Passes its sixth argument on as enableChat and passes false for the media-player flag.
     */
    public void start(final String remoteUserId, final boolean videoCall, final Context context, final String localUserId, final boolean sendINC, final boolean shareLocation, final Callback callback) {
        start(remoteUserId, videoCall, context, localUserId, sendINC, shareLocation, false, callback);
    }

    /**
     * Launches CallActivity with every setting as an intent extra. The client id is the live-talk
     * id for live talk, otherwise the given localUserId, or the stored user id when that is null.
     * The callback's onSuccess fires as soon as the activity is started, not when the call
     * connects, so the callback must not be null.
     */
    public void start(String remoteUserId, boolean videoCall, Context context, String localUserId, boolean liveTalk, boolean enableChat, boolean enableMediaPlayer, boolean friendsFeatureEnabled, boolean allowAddingFriend, String name, String location, String pictureUrl, Integer videoWidth, Integer videoHeight, String serviceUrl, String iceServers, boolean initiator, String otherConfig, Boolean allowPremiumFeatures, Callback callback) {
        Intent intent = new Intent(context, CallActivity.class);
        if (liveTalk) {
            intent.putExtra("com.tinybyte.tartc.CLIENT_ID", Global.getSharedPreference(context).getLiveTalkUserId());
        } else if (localUserId == null) {
            intent.putExtra("com.tinybyte.tartc.CLIENT_ID", Global.getSharedPreference(context).getUserId());
        } else {
            intent.putExtra("com.tinybyte.tartc.CLIENT_ID", localUserId);
        }
        intent.putExtra("com.tinybyte.tartc.REMOTE_CLIENT_ID", remoteUserId);
        intent.putExtra("org.bradarex.apprtc.VIDEO_CALL", videoCall);
        intent.putExtra("com.tinybyte.tartc.livetalk", liveTalk);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may be a service or application
        // context rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Fixed media settings: loopback, screen capture, the audio-processing switches and
        // tracing off, Camera2 and hardware codecs on, VP8 video, and 0 for the frame rate and
        // bitrates.
        intent.putExtra("org.bradarex.apprtc.LOOPBACK", false);
        intent.putExtra("org.bradarex.apprtc.SCREENCAPTURE", false);
        intent.putExtra("org.bradarex.apprtc.CAMERA2", true);
        intent.putExtra("org.bradarex.apprtc.VIDEO_FPS", 0);
        intent.putExtra("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", false);
        intent.putExtra("org.bradarex.apprtc.VIDEO_BITRATE", 0);
        intent.putExtra("org.bradarex.apprtc.VIDEOCODEC", "VP8");
        intent.putExtra("org.bradarex.apprtc.HWCODEC", true);
        intent.putExtra("org.bradarex.apprtc.CAPTURETOTEXTURE", true);
        intent.putExtra("org.bradarex.apprtc.FLEXFEC", false);
        intent.putExtra("org.bradarex.apprtc.NOAUDIOPROCESSING", false);
        intent.putExtra("org.bradarex.apprtc.AECDUMP", false);
        intent.putExtra("org.bradarex.apprtc.SAVE_INPUT_AUDIO_TO_FILE", false);
        intent.putExtra("org.bradarex.apprtc.OPENSLES", false);
        intent.putExtra("org.bradarex.apprtc.DISABLE_BUILT_IN_AEC", false);
        intent.putExtra("org.bradarex.apprtc.DISABLE_BUILT_IN_AGC", false);
        intent.putExtra("org.bradarex.apprtc.DISABLE_BUILT_IN_NS", false);
        intent.putExtra("org.bradarex.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", false);
        intent.putExtra("org.bradarex.apprtc.AUDIO_BITRATE", 0);
        intent.putExtra("org.bradarex.apprtc.DISPLAY_HUD", false);
        intent.putExtra("org.bradarex.apprtc.TRACING", false);
        intent.putExtra("org.bradarex.apprtc.ENABLE_RTCEVENTLOG", false);
        intent.putExtra("org.bradarex.apprtc.CMDLINE", false);
        intent.putExtra("org.bradarex.apprtc.RUNTIME", 0);
        intent.putExtra("org.bradarex.apprtc.USE_LEGACY_AUDIO_DEVICE", false);
        intent.putExtra("org.bradarex.apprtc.DATA_CHANNEL_ENABLED", false);
        intent.putExtra("com.tinybyte.tartc.ENABLE_CHAT", enableChat);
        intent.putExtra("com.tinybyte.tartc.MEDIA_PLAYER", enableMediaPlayer);
        intent.putExtra("com.tinybyte.tartc.FRIENDS_FEATURE_ENABLED", friendsFeatureEnabled);
        intent.putExtra("com.tinybyte.tartc.ALLOW_ADDING_FRIEND", allowAddingFriend);
        intent.putExtra("com.tinybyte.tartc.USER_NAME", name);
        intent.putExtra("com.tinybyte.tartc.USER_LOCATION", location);
        intent.putExtra("com.tinybyte.tartc.USER_PICTURE", pictureUrl);
        // The start and maximum video bitrates and the audio codec come from Global's static
        // values at launch time.
        intent.putExtra("org.bradarex.apprtc.VIDEO_START_BITRATE_CUSTOM", Global.videoBitrateStart);
        intent.putExtra("org.bradarex.apprtc.VIDEO_MAX_BITRATE_CUSTOM", Global.videoBitrateMax);
        intent.putExtra("org.bradarex.apprtc.AUDIOCODEC", Global.audioCodec);
        intent.putExtra("org.bradarex.apprtc.VIDEO_WIDTH", videoWidth);
        intent.putExtra("org.bradarex.apprtc.VIDEO_HEIGHT", videoHeight);
        intent.putExtra("org.bradarex.apprtc.WS_URL", serviceUrl);
        intent.putExtra("org.bradarex.apprtc.ICE_SERVERS", iceServers);
        intent.putExtra("com.tinybyte.tartc.INITIATOR", initiator);
        intent.putExtra("org.bradarex.apprtc.OTHER_CONFIG", otherConfig);
        intent.putExtra("org.bradarex.apprtc.ALLOW_PREMIUM_FEATURES", allowPremiumFeatures);
        context.startActivity(intent);
        // Cleared after the launch, so a status set earlier does not carry over into the new call.
        CallActivity.statusReceived = false;
        callback.onSuccess();
    }

    /**
     * Private, so outside code implements these two methods by subclassing the public Callback
     * class.
     */
    private interface CallbackInterface {
        void onError(Exception e);

        void onSuccess();
    }

    /**
     * One entry of the prefix table. getServerUrl and getFBImageUrl match on prefix and use url,
     * and isFbUser reads isFbId.
     */
    private class PrefixValue {
        @SerializedName("isFbId")
        public boolean isFbId;
        @SerializedName("prefix")
        public String prefix;
        @SerializedName("url")
        public String url;

    }

    /**
     * The root JSON object of PREFIX_DETAILS, whose "values" array becomes the list of entries. In
     * this class its instances come from Gson parsing.
     */
    public class Prefixes {
        @SerializedName("values")
        List<PrefixValue> values;

        private Prefixes() {
        }
    }

    /**
     * Public abstract class that lets callers supply onError and onSuccess for the private
     * interface.
     */
    public abstract static class Callback implements CallbackInterface {
    }
}
