/*
 * Processes queued background work items whose "type" extra picks one handler: incoming calls,
 * answers to outgoing calls, friend invitations, chat messages, preference-driven notifications,
 * contact rewrites after an app update, and live-talk sessions. Each handler reads its data from
 * intent extras and checks the local contact database (blocked flag, contact status codes "0", "1"
 * and "3") before acting. Results leave as permission-guarded broadcasts, started activities, a
 * posted notification, or chat messages handed to the XMPP service. The shared call status string
 * ("Y"/"N") and the static videoEnabled flag carry state between these calls and other screens.
 */
package eu.pelnemex.conversations.ui.threebytes;

import xmpp.Session;

import database.DatabaseBackend;

import avatar.CallStatusHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.nortavo.videocalling.MainActivity;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.FirebaseGridActivity;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;

import jid.Jid;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.CallService;
import org.bradarex.apprtc.Global;

/**
 * JobIntentService delivers each enqueued intent to onHandleWork on a background thread, one at a
 * time, so the handlers below never run concurrently with each other.
 */
public class CallEventsIntentService extends JobIntentService {
    /**
     * Overwritten by each incoming call that reaches the ring screen; Boolean.valueOf gives true
     * only for "true" (any case), so a missing or other "videoStatus" extra turns video off.
     */
    public static boolean videoEnabled = true;

    private void handleAppUpdated(Intent intent) {
        String internalId = intent.getStringExtra("phoneNumber");
        DatabaseBackend databaseBackend = DatabaseBackend.getInstance(getApplicationContext());
        String remoteId = intent.getStringExtra("remoteId");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String xmppServer = sharedPreferences.getString("XMPP_SERVER", "");
        databaseBackend.removeContact(internalId);
        databaseBackend.removeMessages(internalId);
        databaseBackend.saveContact(internalId, "aw" + remoteId + "@" + xmppServer, "3", intent.getStringExtra("fbId"), null);
    }

    /**
     * Handles the remote side's reply to an outgoing call. If answered, the call session is
     * started through CallService and the outcome is reported by the callback; if not, the call
     * status becomes "N" and the finish broadcast goes out at once. Every broadcast here needs
     * receivers holding the app's ".PERMISSION" permission.
     */
    private void handleCallResponse(Intent intent) {

        boolean answered = intent.getBooleanExtra("answered", false);
        if (answered) {

            String remoteId = intent.getStringExtra("remoteId");
            String remoteName = intent.getExtras().getString("remoteName");
            // A missing or empty name falls back to the stored contact name for remoteId.
            if (remoteName == null || remoteName.equals("")) {
                remoteName = DatabaseBackend.getInstance(getApplicationContext()).getContactName(remoteId);
            }
            // These CallActivity statics are also passed as arguments to start below, so they must
            // be set before that call.
            CallActivity.callerSignallingUrl = CallActivity.signallingUrl();
            CallActivity.remotePrefix = intent.getStringExtra("appPrefix");
            // Whether this side initiates comes from the static OutgoingCallActivity.isInitiator
            // rather than from the intent.
            CallService.getDefaultInstance().start(remoteId, OutgoingCallActivity.isInitiator, CallEventsIntentService.this, null, false,
                    intent.getBooleanExtra("enableChat", false), intent.getBooleanExtra("isMediaPlayer", false), false, false, remoteName, "", "", CallActivity.videoWidth, CallActivity.videoHeight, CallActivity.callerSignallingUrl, CallActivity.callerIceServers, CallActivity.callerInitiator, CallActivity.remotePrefix, false, new CallService.Callback() {
                @Override
                public void onError(Exception e) {

                    // On failure the status is reset to "N" and the finish broadcast carries no
                    // remoteId or answered extras.
                    CallStatusHelper.setCallStatus("N", getApplicationContext());
                    Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction("ACTION_STRING_FINISH");
                    sendBroadcast(broadCastIntent, getPackageName() + ".PERMISSION");
                }

                @Override
                public void onSuccess() {
                    // Status "Y" marks a call in progress; handleIncomingCall treats "Y" as a
                    // reason not to ring.
                    CallStatusHelper.setCallStatus("Y", getApplicationContext());
                    Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction("ACTION_STRING_FINISH");
                    broadCastIntent.putExtra("remoteId", intent.getStringExtra("remoteId"));
                    broadCastIntent.putExtra("answered", answered);
                    sendBroadcast(broadCastIntent, getPackageName() + ".PERMISSION");
                }
            });
        } else {
            // A declined call still sends the finish broadcast, with answered false, so listeners
            // learn which remoteId ended.
            CallStatusHelper.setCallStatus("N", getApplicationContext());
            Intent broadCastIntent = new Intent();
            broadCastIntent.setAction("ACTION_STRING_FINISH");
            broadCastIntent.putExtra("remoteId", intent.getStringExtra("remoteId"));
            broadCastIntent.putExtra("answered", answered);
            sendBroadcast(broadCastIntent, getPackageName() + ".PERMISSION");
        }

    }

    /**
     * Stores and forwards an incoming chat message. Blocked senders are dropped unless their JID
     * starts with "dvtalk2strangers". Unknown senders are first saved with status "1", the same
     * status handleInvite gives to incoming requests. A body that looks like a hosted file link is
     * forwarded only from status "3" contacts; from status "1" contacts a system notice is
     * forwarded instead.
     */
    private void handleChatMessage(Intent intent) {

        String remoteJid = intent.getStringExtra("remoteJid");
        String remoteName = intent.getStringExtra("remoteName");
        if (remoteName != null) {
            remoteName.equals("");
        }
        String body = intent.getStringExtra("body");
        DatabaseBackend databaseBackend = DatabaseBackend.getInstance(this);
        if (!databaseBackend.isBlocked(remoteJid) || remoteJid.startsWith("dvtalk2strangers")) {
            // Saving here comes before the status checks below, so a first-time sender already
            // counts as status "1" when a file link is tested.
            if (!databaseBackend.hasContact(remoteJid)) {
                databaseBackend.saveContact(remoteName, remoteJid, "1", intent.getStringExtra("fbId"), null);
            }
            // A null or empty body only creates the contact; nothing is forwarded.
            if (body != null && !body.equals("")) {
                // Example: "hello" from a status "1" contact passes the second clause and is
                // delivered; a body beginning with the storage URL from the same contact falls to
                // the else branch.
                if (databaseBackend.hasContactWithStatus(remoteJid, "3") || (!body.startsWith("https://firebasestorage.googleapis.com") && !body.contains(".appspot.com/file/"))) {
                    sendChatMessage(remoteJid, remoteName, body, "");
                } else {
                    if (databaseBackend.hasContactWithStatus(remoteJid, "1")) {
                        sendChatMessage(remoteJid, remoteName, "System message: User trying to send picture, accept friend request to receive.", "");
                    }
                }
            }
        }
    }

    /**
     * Decides how to react to an incoming call. Only non-blocked friends (status "3") get through,
     * and only while "has_been_quit" is false; that preference defaults to true, so with it unset
     * nothing happens. If all calls are blocked, a call is already in progress, or a session with
     * the caller is active, a call message is sent back through
     * IncomingCallActivity.sendCallMessage instead of ringing.
     */
    private void handleIncomingCall(Intent intent) {
        String remoteId = intent.getStringExtra("remoteId");
        boolean isBlocked = DatabaseBackend.getInstance(getApplicationContext()).isBlocked(remoteId);
        boolean hasBeenQuit = Global.getSharedPreference(getApplicationContext()).preferences.getBoolean("has_been_quit", true);
        boolean allCallsBlock = Global.getSharedPreference(getApplicationContext()).preferences.getBoolean("notification_allcalls_block", false);
        boolean isFriend = DatabaseBackend.getInstance(getApplicationContext()).hasContactWithStatus(remoteId, "3");
        if (!isBlocked && !hasBeenQuit && isFriend) {
            String remoteName = intent.getExtras().getString("remoteName");
            if (remoteName != null) {
                remoteName.equals("");
            }

            if (allCallsBlock || CallStatusHelper.getCallStatus(getApplicationContext()).equals("Y")) {
                IncomingCallActivity.sendCallMessage(remoteName, intent.getExtras().getString("remoteId"), true, getApplicationContext(), intent.getExtras().getString("appPrefix"));

            } else {
                DatabaseBackend databaseBackend = DatabaseBackend.getInstance(this);
                // "abc.com" is used when no XMPP server is stored.
                String server = Global.getSharedPreference(getApplicationContext()).preferences.getString("XMPP_SERVER", "abc.com");
                Jid jid;
                try {
                    if (remoteId.contains("@")) {
                        jid = Jid.fromString(remoteId);
                    } else {
                        jid = Jid.fromString(intent.getStringExtra("appPrefix") + remoteId + "@" + server);
                    }
                } catch (InvalidJidException e) {
                    return;
                }
                // Only the first stored account is searched, so at least one account must exist.
                Session session = databaseBackend.findSession(databaseBackend.getAccounts().get(0), jid);
                if (session != null && session.isActive()) {
                    IncomingCallActivity.sendCallMessage(intent.getExtras().getString("remoteName"), intent.getExtras().getString("remoteId"), true, getApplicationContext(), intent.getExtras().getString("appPrefix"));
                } else {
                    // Status is set to "Y" before the ring screen opens, so a second call arriving
                    // meanwhile takes the branch that replies instead of ringing.
                    CallStatusHelper.setCallStatus("Y", getApplicationContext());
                    Intent intentIncomingCall = new Intent(this, IncomingCallActivity.class);
                    intentIncomingCall.putExtra("remoteId", intent.getStringExtra("remoteId"));
                    intentIncomingCall.putExtra("remoteName", intent.getStringExtra("remoteName"));
                    intentIncomingCall.putExtra("videoStatus", intent.getStringExtra("videoStatus"));
                    videoEnabled = Boolean.valueOf(intent.getStringExtra("videoStatus"));
                    intentIncomingCall.putExtra("appPrefix", intent.getStringExtra("appPrefix"));
                    // A service context has no task of its own, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    intentIncomingCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    XmppActivity.activityStartCount++;
                    intentIncomingCall.putExtra("startedFromNotification", true);
                    startActivity(intentIncomingCall);
                }
            }
        }
    }

    /**
     * Handles friend invitations, ignoring senders whose remoteId is blocked. An accept acts only
     * if remoteId is stored with status "0": it notifies, saves remoteJid as a friend (status "3")
     * and sends an "acceptedname-:-:" message carrying the name. A request saves remoteJid with
     * status "1", notifies and broadcasts newFriendAction; a repeat request for a contact already
     * at status "1" does nothing.
     */
    private void handleInvite(Intent intent) {
        String remoteId = intent.getStringExtra("remoteId");
        DatabaseBackend databaseBackend = DatabaseBackend.getInstance(getApplicationContext());
        boolean isBlocked = databaseBackend.isBlocked(remoteId);
        if (!isBlocked) {

            String type = intent.getStringExtra("type");
            String remoteJid = intent.getStringExtra("remoteJid");
            String remoteName = intent.getStringExtra("remoteName");

            if (remoteName != null) {
                remoteName.equals("");
            }
            if ("INVITE_ACCEPT".equals(type)) {
                if (databaseBackend.hasContactWithStatus(remoteId, "0")) {
                    CallStatusHelper.notifyInviteAccepted(getApplicationContext(), remoteName);
                    databaseBackend.saveContact(remoteName, remoteJid, "3", intent.getStringExtra("fbId"), null);
                    sendChatMessage(remoteJid, remoteName, "acceptedname-:-:" + remoteName, intent.getStringExtra("fbId"));
                }
            } else if ("INVITE_REQUEST".equals(type)) {
                // store the incoming friend request
                if (!databaseBackend.hasContactWithStatus(remoteJid, "1")) {
                    databaseBackend.saveContact(remoteName, remoteJid, "1", intent.getStringExtra("fbId"), null);
                    CallStatusHelper.notifyInviteRequest(getApplicationContext());
                    Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction(XmppActivity.newFriendAction);
                    sendBroadcast(broadCastIntent, getPackageName() + ".PERMISSION");
                }
            }
        }
    }

    /**
     * Starts a live-talk call as initiator and ignores both callback outcomes; the keep-call flag
     * is set before start, and the REMOTE_FOUND broadcast is sent right after start returns,
     * without waiting for either callback.
     */
    private void handleLiveTalk(Intent intent) {
        MainActivity.keepCallOnLeave = true;
        CallService.getDefaultInstance().start(intent.getStringExtra("remoteId"), true, CallEventsIntentService.this, null, true,
                intent.getBooleanExtra("enableChat", false), intent.getBooleanExtra("isMediaPlayer", false), new CallService.Callback() {
                    @Override
                    public void onError(Exception e) {

                    }

                    @Override
                    public void onSuccess() {

                    }
                });
        sendBroadcast(new Intent("com.nortavo.videocalling.REMOTE_FOUND"));
    }

    /**
     * For any "notifytype" starting with "pref", saves the "nearby" flag and, only when the
     * "local" extra is absent, a non-null PREFIX_DETAILS. Only the exact type "prefnotify" also
     * posts a notification. The "notifytype" extra must be present, since startsWith is called on
     * it directly.
     */
    private void handlePrefNotify(Intent intent) {

        String type = intent.getStringExtra("notifytype");
        if (type.startsWith("pref")) {
            SharedPreferences.Editor editor = Global.getSharedPreference(getApplicationContext()).preferences.edit();
            editor.putBoolean("nearby", intent.getBooleanExtra("nearby", false));
            if (intent.getStringExtra("local") == null && intent.getStringExtra("PREFIX_DETAILS") != null) {
                editor.putString("PREFIX_DETAILS", intent.getStringExtra("PREFIX_DETAILS"));
            }
            editor.apply();
        }
        if (type.equals("prefnotify")) {
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("subtitle");
            String datalink = intent.getStringExtra("datalink");
            String searchType = intent.getStringExtra("searchType");
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent intentNotification;
            // Tap target, in order of preference: a non-empty searchType opens the grid screen in
            // multiple mode, else a non-empty datalink opens as an ACTION_VIEW URI, else the
            // conversation screen opens.
            if (searchType != null && !searchType.equals("")) {
                intentNotification = new Intent(this, FirebaseGridActivity.class);
                intentNotification.setFlags(intentNotification.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intentNotification.putExtra("multiple", true);
                intentNotification.putExtra("searchType", searchType);
                intentNotification.putExtra("fromNotification", true);
            } else {
                if (datalink != null && !datalink.equals("")) {
                    intentNotification = new Intent(Intent.ACTION_VIEW);
                    intentNotification.setData(Uri.parse(datalink));
                } else {
                    intentNotification = new Intent(this, ConversationActivity.class);
                    intentNotification.setFlags(intentNotification.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
            }
            intentNotification.putExtra("startedFromNotification", true);
            int icon = R.drawable.app_cc_logo;
            int sdkVersion = android.os.Build.VERSION.SDK_INT;
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one matching pending intent and
            // replaces its extras on each post; FLAG_IMMUTABLE keeps the receiver from altering
            // the intent.
            PendingIntent pendingIntentNotification = PendingIntent.getActivity(this, 0, intentNotification, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(icon)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round))
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setContentText(body)
                    .setAutoCancel(true);
            // Notification channels exist only from API 26; creating a channel whose id already
            // exists keeps the importance it already has.
            if (sdkVersion >= Build.VERSION_CODES.O) {
                String channelId = "channel-01";
                String channelName = "Chat Messages";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // NotificationCompat ignores the channel id below API 26, so this call needs no
            // version check.
            notificationBuilder.setChannelId("channel-01");
            notificationBuilder.setContentIntent(pendingIntentNotification);
            Notification notification = notificationBuilder.build();
            // The fixed id makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(989898, notification);
        }
    }

    /**
     * While the XMPP service runs, the message is handed to it as a "CHAT_MESSAGE" start command,
     * with the JID under the "remoteId" key; otherwise it is processed directly through the static
     * processChatMessage using the application context.
     */
    private void sendChatMessage(String remoteJid, String name, String body, String fbId) {
        if (XmppConnectionService.isRunning) {
            Intent intentSendMessage = new Intent(CallEventsIntentService.this, XmppConnectionService.class);
            intentSendMessage.setAction("CHAT_MESSAGE");
            intentSendMessage.putExtra("remoteId", remoteJid);
            intentSendMessage.putExtra("remoteName", name);
            intentSendMessage.putExtra("body", body);
            intentSendMessage.putExtra("fbId", fbId);
            startService(intentSendMessage);
        } else {
            XmppConnectionService.processChatMessage(getApplicationContext(), name, remoteJid, body, fbId);
        }
    }

    /**
     * Called by JobIntentService for each queued intent on its background thread.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        dispatchIntent(intent);
    }

    /**
     * Routes by the "type" extra; a missing or unknown type is ignored. Both invite types go to
     * handleInvite, which reads the type again to tell them apart.
     */
    protected void dispatchIntent(Intent intent) {
        String type = intent.getStringExtra("type");
        if ("INCOMING_CALL".equals(type)) {
            handleIncomingCall(intent);
        } else if ("CALL_RESPONSE".equals(type)) {
            handleCallResponse(intent);
        } else if ("INVITE_REQUEST".equals(type) || "INVITE_ACCEPT".equals(type)) {
            handleInvite(intent);
        } else if ("CHAT_MESSAGE".equals(type)) {
            handleChatMessage(intent);
        } else if ("NOTIFY_PREF".equals(type)) {
            handlePrefNotify(intent);
        } else if ("APP_UPDATED".equals(type)) {
            handleAppUpdated(intent);
        } else if ("LIVETALK".equals(type)) {
            handleLiveTalk(intent);
        }
    }
}
