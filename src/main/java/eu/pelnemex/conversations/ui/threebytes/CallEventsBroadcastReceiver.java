/*
 * Routes broadcasts by their "type" extra to handlers for calls, friend invites, chat messages,
 * preference pushes, app updates and live talk. onReceive stores the application context and the
 * intent, then dispatchIntent picks the handler, and every handler reads that context field. An
 * incoming call must pass block, quit and friendship checks. It then either opens the answer
 * screen at once or posts a ringing notification whose Decline action comes back here as
 * CALL_DECLINE, while a static countdown thread ends an unanswered ring. Call outcomes are
 * published through CallStatusHelper's status flag and ACTION_STRING_FINISH broadcasts, and chat
 * bodies reach the XMPP service through sendChatMessage.
 */
package eu.pelnemex.conversations.ui.threebytes;

import xmpp.Account;
import xmpp.Session;

import database.DatabaseBackend;

import avatar.CallStatusHelper;

import jid.Jid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.nortavo.videocalling.MainActivity;

import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.FirebaseGridActivity;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.CallService;
import org.bradarex.apprtc.Global;

public class CallEventsBroadcastReceiver extends WakefulBroadcastReceiver {
    /**
     * Static, so a later broadcast can interrupt it. Each posted incoming-call notification
     * replaces it with a new countdown thread.
     */
    public static Thread timeoutThread;
    /**
     * Overwritten on every onReceive before the intent is dispatched.
     */
    public static Intent lastIntent;

    /**
     * Application context set at the start of onReceive. Every handler reads it, so none of them
     * works before onReceive has run.
     */
    public Context context;
    /**
     * Parsed from the videoStatus extra in showIncomingCallNotification, and copied to
     * IncomingCallActivity.isVideoCall once the notification is posted.
     */
    public static boolean isVideoCall = true;

    protected void dispatchIntent(Intent intent) {
        // A missing or unknown type matches no branch, so the broadcast is ignored.
        String type = intent.getStringExtra("type");

        if ("INCOMING_CALL".equals(type)) {
            handleIncomingCall(intent);
        } else if ("CALL_RESPONSE".equals(type)) {
            handleCallResponse(intent);
        } else if ("CALL_DECLINE".equals(type)) {
            handleCallDecline(intent);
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

    private void handleIncomingCall(Intent intent) {
        String remoteId = intent.getStringExtra("remoteId");
        boolean isBlocked = DatabaseBackend.getInstance(context).isBlocked(remoteId);
        // The default is true, so calls are handled only once has_been_quit has been explicitly
        // stored as false.
        boolean isQuit = Global.getSharedPreference(context).preferences.getBoolean("has_been_quit", true);
        boolean isAllCallsBlocked = Global.getSharedPreference(context).preferences.getBoolean("notification_allcalls_block", false);
        // Status "3" is the one handleInvite stores on acceptance. Calls from contacts with any
        // other status are dropped, and nothing is sent back.
        boolean isFriend = DatabaseBackend.getInstance(context).hasContactWithStatus(remoteId, "3");

        if (!isBlocked && !isQuit && isFriend) {
            String rName = intent.getExtras().getString("remoteName");
            if (rName == null || rName.equals("")) {
            }
            // If every call is blocked, or the status flag is already "Y", this branch is skipped.
            // The caller then gets the same call message that a rejecting session produces.
            if (!isAllCallsBlocked && !CallStatusHelper.getCallStatus(context).equals("Y")) {
                DatabaseBackend databaseBackend = DatabaseBackend.getInstance(context);
                String xmppServer = Global.getSharedPreference(context).preferences.getString("XMPP_SERVER", "abc.com");
                Jid jid = null;
                try {
                    // A bare id becomes appPrefix + id + "@" + server; for example, prefix "aw",
                    // id "123" and server S give "aw123@S". A JID that fails to parse drops the
                    // call silently.
                    if (remoteId.contains("@")) {
                        jid = Jid.fromString(remoteId);
                    } else {
                        jid = Jid.fromString(intent.getStringExtra("appPrefix") + remoteId + "@" + xmppServer);
                    }
                } catch (InvalidJidException e) {
                    return;
                }
                // Uses the first stored account, so at least one account must exist.
                Account account = databaseBackend.getAccounts().get(0);
                Session session = databaseBackend.findSession(account, jid);
                // A missing session counts as accepting calls.
                if (session == null || !session.rejectsCalls()) {
                    showIncomingCallNotification(intent);
                } else {
                    IncomingCallActivity.sendCallMessage(intent.getExtras().getString("remoteName"), intent.getExtras().getString("remoteId"), true, context, intent.getExtras().getString("appPrefix"));
                }
                return;
            }
            IncomingCallActivity.sendCallMessage(rName, intent.getExtras().getString("remoteId"), true, context, intent.getExtras().getString("appPrefix"));
        }
    }

    private void handleCallResponse(Intent intent) {
        boolean answered = intent.getBooleanExtra("answered", false);
        if (answered) {

            String remoteId = intent.getStringExtra("remoteId");
            String rName = intent.getExtras().getString("remoteName");
            if (rName == null || rName.equals("")) {
                rName = DatabaseBackend.getInstance(context).getContactName(remoteId);
            }
            CallActivity.endCallInterstitialAdId = XmppConnectionService.remoteConfig.getString("interstitial_ad_end_call_with_friends");
            CallActivity.endCallNativeAdId = XmppConnectionService.remoteConfig.getString("native_ad_end_call_with_friends");
            CallActivity.callerSignallingUrl = CallActivity.signallingUrl();
            CallActivity.remotePrefix = intent.getStringExtra("appPrefix");
            // Video mode comes from OutgoingCallActivity.isVideoCall, not from this intent.
            CallService.getDefaultInstance().start(remoteId, OutgoingCallActivity.isVideoCall, this.context, null, false,
                    intent.getBooleanExtra("enableChat", false), intent.getBooleanExtra("isMediaPlayer", false), false, false, rName, "", "", CallActivity.videoWidth, CallActivity.videoHeight,
                    CallActivity.callerSignallingUrl, CallActivity.callerIceServers, CallActivity.callerInitiator, CallActivity.remotePrefix, false,
                    new CallService.Callback() {
                        @Override
                        public void onError(Exception e) {
                            // On failure the flag goes to "N" and the finish broadcast carries no
                            // remoteId or answered extras, unlike the success path.
                            CallStatusHelper.setCallStatus("N", context);
                            Intent intent = new Intent();
                            intent.setAction("ACTION_STRING_FINISH");
                            // Only receivers holding the permission named after the app's package
                            // get this broadcast.
                            context.sendBroadcast(intent, context.getPackageName() + ".PERMISSION");
                        }

                        @Override
                        public void onSuccess() {
                            CallStatusHelper.setCallStatus("Y", context);
                            Intent intent = new Intent();
                            intent.setAction("ACTION_STRING_FINISH");
                            intent.putExtra("remoteId", remoteId);
                            intent.putExtra("answered", answered);
                            context.sendBroadcast(intent, context.getPackageName() + ".PERMISSION");
                        }
                    });
            return;
        }
        // An unanswered response resets the status to "N" and tells listeners with answered=false.
        CallStatusHelper.setCallStatus("N", context);
        Intent finishIntent = new Intent();
        finishIntent.setAction("ACTION_STRING_FINISH");
        finishIntent.putExtra("remoteId", intent.getStringExtra("remoteId"));
        finishIntent.putExtra("answered", answered);
        context.sendBroadcast(finishIntent, context.getPackageName() + ".PERMISSION");
    }

    // Decline on the incoming call notification: the ringing ends and the caller is told, as the
    // call screen's decline does
    private void handleCallDecline(Intent intent) {
        // Stops the ring countdown, so it cannot later cancel a notification or send its own call
        // message.
        if (timeoutThread != null) {
            timeoutThread.interrupt();
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(CallActivity.callNotificationId);
        // Passes false here, whereas the timeout and the blocked-call paths pass true.
        IncomingCallActivity.sendCallMessage(intent.getStringExtra("remoteName"), intent.getStringExtra("remoteId"), false, context, intent.getStringExtra("appPrefix"));
        CallService.getDefaultInstance().callResponse(intent.getStringExtra("remoteId"), false, context, intent.getStringExtra("appPrefix"),
                new CallService.Callback() {
                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
    }

    private void handleInvite(Intent intent) {
        String remoteId = intent.getStringExtra("remoteId");
        DatabaseBackend databaseBackend = DatabaseBackend.getInstance(context);
        if (!databaseBackend.isBlocked(remoteId)) {

            String type = intent.getStringExtra("type");
            String remoteJid = intent.getStringExtra("remoteJid");
            String rName = intent.getStringExtra("remoteName");
            if (rName == null || rName.equals("")) {
            }
            if ("INVITE_ACCEPT".equals(type)) {
                // Acceptance applies only while the contact is at status "0". Once it has been
                // raised to "3", a repeated accept does nothing.
                if (databaseBackend.hasContactWithStatus(remoteId, "0")) {
                    CallStatusHelper.notifyInviteAccepted(context, rName);

                    databaseBackend.saveContact(rName, remoteJid, "3", intent.getStringExtra("fbId"), null);

                    // The body is the marker "acceptedname-:-:" followed by the name, delivered
                    // like any other chat message.
                    sendChatMessage(remoteJid, rName, "acceptedname-:-:" + rName, intent.getStringExtra("fbId"));
                }
            } else if ("INVITE_REQUEST".equals(type)) {
                // Looked up by remoteJid and saved at status "1", so a repeated request for the
                // same JID neither saves nor broadcasts again. The accept branch above looks up
                // remoteId instead.
                if (!databaseBackend.hasContactWithStatus(remoteJid, "1")) {
                    databaseBackend.saveContact(rName, remoteJid, "1", intent.getStringExtra("fbId"), null);
                    CallStatusHelper.notifyInviteRequest(context);

                    Intent newFriendIntent = new Intent();
                    newFriendIntent.setAction(XmppActivity.newFriendAction);
                    context.sendBroadcast(newFriendIntent, context.getPackageName() + ".PERMISSION");
                }
            }
        }
    }

    private void handleChatMessage(Intent intent) {
        DatabaseBackend databaseBackend;
        String remoteJid = intent.getStringExtra("remoteJid");
        String rName = intent.getStringExtra("remoteName");
        if (rName == null || rName.equals("")) {
        }
        String body = intent.getStringExtra("body");

        databaseBackend = DatabaseBackend.getInstance(context);
        // JIDs starting with this prefix skip the block check.
        if (remoteJid.startsWith("dvtalk2strangers") || !databaseBackend.isBlocked(remoteJid)) {

            if (!databaseBackend.hasContact(remoteJid)) {
                // Unknown senders are saved at status "1" first, so the checks below treat them as
                // pending. A stranger's first picture link therefore becomes the system notice.
                databaseBackend.saveContact(rName, remoteJid, "1", intent.getStringExtra("fbId"), "");
            }

            // Empty or missing bodies are dropped, after the contact has already been saved.
            if (body == null || body.equals("")) {
            } else {
                // Contacts at status "3" have every body forwarded unchanged.
                if (databaseBackend.hasContactWithStatus(remoteJid, "3")) {
                    sendChatMessage(remoteJid, rName, body, "");
                } else if (body.startsWith("https://firebasestorage.googleapis.com")
                        || body.contains(".appspot.com/file/")) {
                    // Pictures from non-friends are only announced while the request is pending
                    if (databaseBackend.hasContactWithStatus(remoteJid, "1")) {
                        sendChatMessage(remoteJid, rName, "System message: User trying to send picture, accept friend request to receive.", "");
                    }
                } else {
                    // Non-link bodies from non-friends are forwarded as well; only storage links
                    // are withheld.
                    sendChatMessage(remoteJid, rName, body, "");
                }
            }
        }
    }

    private void handlePrefNotify(Intent intent) {
        String notifyType = intent.getStringExtra("notifytype");
        // notifytype must be present, because startsWith is called on it directly.
        if (notifyType.startsWith("pref")) {
            SharedPreferences sharedPreferences = Global.getSharedPreference(context).preferences;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("nearby", intent.getBooleanExtra("nearby", false));
            // PREFIX_DETAILS is written only when the "local" extra is absent and a value is
            // supplied. Otherwise the stored value stays.
            if (intent.getStringExtra("local") == null) {
                if (intent.getStringExtra("PREFIX_DETAILS") != null) {
                    editor.putString("PREFIX_DETAILS", intent.getStringExtra("PREFIX_DETAILS"));
                }
            }
            // apply writes to disk asynchronously, but later reads through the same
            // SharedPreferences see the new values at once.
            editor.apply();
        }

        // "prefnotify" also starts with "pref", so it both stores the preferences above and posts
        // a notification.
        if (notifyType.equals("prefnotify")) {
            String title = intent.getStringExtra("title");
            String subTitle = intent.getStringExtra("subtitle");
            String dataLink = intent.getStringExtra("datalink");
            String searchType = intent.getStringExtra("searchType");

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent openIntent;

            // A non-empty searchType opens the grid. Otherwise a non-empty datalink opens that URI
            // with ACTION_VIEW, and failing both, the conversation screen opens.
            if (searchType != null && !searchType.equals("")) {
                openIntent = new Intent(context, FirebaseGridActivity.class);
                openIntent.setFlags(openIntent.getFlags()
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
                openIntent.putExtra("multiple", true);
                openIntent.putExtra("searchType", searchType);
                openIntent.putExtra("fromNotification", true);

            } else {
                if (dataLink != null && !dataLink.equals("")) {
                    openIntent = new Intent(Intent.ACTION_VIEW);
                    openIntent.setData(Uri.parse(dataLink));
                } else {
                    openIntent = new Intent(context, ConversationActivity.class);
                    openIntent.setFlags(openIntent.getFlags()
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    );
                }
            }
            openIntent.putExtra("startedFromNotification", true);

            int SDK_INT = Build.VERSION.SDK_INT;
            int flag;
            // The M and LOLLIPOP branches give the same flags; only older versions leave out
            // FLAG_IMMUTABLE.
            if (SDK_INT >= Build.VERSION_CODES.M) {
                flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                flag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            // With request code 0 and FLAG_UPDATE_CURRENT, a new push to the same target reuses
            // the existing pending intent and replaces its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openIntent, flag);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_callnotification)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(subTitle))
                    .setContentText(subTitle)
                    .setAutoCancel(true);

            if (SDK_INT >= android.os.Build.VERSION_CODES.O) {

                // Create a NotificationChannel
                NotificationChannel mChannel =
                        new NotificationChannel("channel-01", "Chat Messages", NotificationManager.IMPORTANCE_HIGH);
                // Creating a channel that already exists does not change its settings, so repeated
                // calls keep the first ones.
                notificationManager.createNotificationChannel(mChannel);
            }
            builder.setChannelId("channel-01");
            builder.setContentIntent(pendingIntent);

            // A fixed id means each new push replaces the previous notification.
            int mNotificationId = 989898;
            notificationManager.notify(mNotificationId, builder.build());
        }
    }

    private void handleAppUpdated(Intent intent) {
        String source = intent.getStringExtra("phoneNumber");

        DatabaseBackend databaseBackend = DatabaseBackend.getInstance(context);
        String remoteId = intent.getStringExtra("remoteId");
        String xmppServer = Global.getSharedPreference(context).preferences.getString("XMPP_SERVER", "");

        // The contact keyed by the phone number is removed along with its messages. It is saved
        // again at status "3", named by the number, under JID "aw" + remoteId + "@" + server. For
        // example, remoteId "42" gives "aw42@S", and with no stored server the JID ends in "@".
        databaseBackend.removeContact(source);
        databaseBackend.removeMessages(source);
        databaseBackend.saveContact(source, "aw" + remoteId + "@" + xmppServer, "3", intent.getStringExtra("fbId"), null);
    }

    private void handleLiveTalk(Intent intent) {
        MainActivity.keepCallOnLeave = true;
        // Starts a call with video on. The REMOTE_FOUND broadcast below goes out right away,
        // without waiting for either callback.
        CallService.getDefaultInstance().start(intent.getStringExtra("remoteId"), true, this.context, null, true,
                intent.getBooleanExtra("enableChat",false), intent.getBooleanExtra("isMediaPlayer",false),
                new CallService.Callback() {

                    @Override
                    public void onError(Exception e) {

                    }

                    @Override
                    public void onSuccess() {


                    }
                });
        // Sent without a permission, unlike the other broadcasts in this class.
        context.sendBroadcast(new Intent("com.nortavo.videocalling.REMOTE_FOUND"));
    }

    // Removes the incoming call notification and ends the call after 25 seconds without an answer.
    // A newer call's notification (the same id) is left ringing.
    private void startTimeoutThread(final Intent intent) {
        timeoutThread = new Thread() {
            @Override
            public void run() {
                // Runs 25 one-second sleeps, so the ring ends about 25 seconds after posting
                // unless the thread is interrupted.
                int count = 25;
                while (count > 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt during a sleep, such as the one from handleCallDecline,
                        // ends the thread without sending anything.
                        return;
                    }
                    count--;
                    if (Thread.currentThread().isInterrupted())
                        break;
                    if (count == 0) {
                        NotificationManager notificationManager =
                                (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        // A superseded thread skips the cancel but still sends the call message
                        // for its own intent.
                        if (timeoutThread == this)
                            notificationManager.cancel(CallActivity.callNotificationId);
                        IncomingCallActivity.sendCallMessage(
                                intent.getStringExtra("remoteName"),
                                intent.getExtras().getString("remoteId"),
                                true,
                                context,
                                intent.getExtras().getString("appPrefix"));
                        interrupt();
                        break;
                    }
                }
            }
        };
        timeoutThread.start();
    }

    private void showIncomingCallNotification(Intent intent) {
        try {
            Intent answer = new Intent(context, IncomingCallActivity.class);
            answer.putExtra("remoteId", intent.getStringExtra("remoteId"));
            answer.putExtra("remoteName", intent.getStringExtra("remoteName"));
            answer.putExtra("videoStatus", intent.getStringExtra("videoStatus"));
            // Boolean.valueOf is true only for "true", ignoring case, so a missing or other value
            // means a voice call.
            isVideoCall = Boolean.valueOf(intent.getStringExtra("videoStatus"));
            answer.putExtra("appPrefix", intent.getStringExtra("appPrefix"));
            answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            answer.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            answer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Incremented before the branch, so both the direct start and the notification path
            // count.
            XmppActivity.activityStartCount++;
            answer.putExtra("startedFromNotification", true);

            // While the XMPP service is running, the answer screen opens at once: no notification
            // is posted and no countdown starts.
            if (XmppConnectionService.isRunning) {
                context.startActivity(answer);
                return;
            }
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(context);
            NotificationChannel mChannel;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Create a NotificationChannel
                mChannel = new NotificationChannel("channel-03",
                        "Incoming call", NotificationManager.IMPORTANCE_HIGH);

                notificationManager.createNotificationChannel(mChannel);
            }
            nbuilder.setChannelId("channel-03");
            int flag;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                flag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, answer, flag);
            // All original extras are copied and type is overwritten. Tapping Decline therefore
            // returns to this receiver and reaches handleCallDecline with the caller's id, name
            // and prefix.
            Intent decline = new Intent(context, CallEventsBroadcastReceiver.class).putExtras(intent).putExtra("type", "CALL_DECLINE");
            // Shares request code 0 with the accept intent, but a broadcast PendingIntent is a
            // different kind, so the two do not collide.
            PendingIntent declineIntent = PendingIntent.getBroadcast(context, 0, decline, flag);

            nbuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

            if (isVideoCall) {

                nbuilder.setContentTitle("Incoming video call...");
                nbuilder.setContentText("video call from " + intent.getStringExtra("remoteName"));
                nbuilder.addAction(R.drawable.ab_ic_close_material, "Accept", pendingIntent);
                nbuilder.addAction(R.drawable.ic_decline, "Decline", declineIntent);
                nbuilder.setSmallIcon(R.drawable.ab_ic_close_material);
            } else {
                nbuilder.setContentTitle("Incoming voice call...");
                nbuilder.setContentText("voice call from " + intent.getStringExtra("remoteName"));
                nbuilder.addAction(R.drawable.ic_switch_video_white_48dp, "Accept", pendingIntent);
                nbuilder.addAction(R.drawable.ic_decline, "Decline", declineIntent);
                nbuilder.setSmallIcon(R.drawable.ic_switch_video_white_48dp);
            }
            String prefRington = Global.getSharedPreference(context).preferences.getString("notification_ringtone", null);
            if (prefRington != null && !prefRington.equals("")) {
                nbuilder.setSound(Uri.parse(prefRington));
            }
            // Ongoing stops the user from swiping it away. It is removed by tapping, by Decline or
            // by the countdown.
            nbuilder.setOngoing(true);

            nbuilder.setPriority(Notification.PRIORITY_HIGH);
            nbuilder.setCategory(Notification.CATEGORY_CALL);

            // Lets the system launch the answer screen directly, for example over the lock screen.
            nbuilder.setFullScreenIntent(pendingIntent, true);
            nbuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context.getApplicationContext());
            // Adds IncomingCallActivity's parent activities, so Back from the tapped notification
            // has a stack to return to.
            stackBuilder.addNextIntentWithParentStack(answer);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                flag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            flag
                    );
            nbuilder.setContentIntent(resultPendingIntent);

            nbuilder.setAutoCancel(true);

            nbuilder.setLights(Color.RED, 2000, 30000);

            // This is the same id that handleCallDecline and the countdown thread cancel.
            notificationManager.notify(CallActivity.callNotificationId, nbuilder.build());

            IncomingCallActivity.isVideoCall = isVideoCall;

            startTimeoutThread(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building or posting resets the status to "N".
            CallStatusHelper.setCallStatus("N", context);
        }
    }

    private void sendChatMessage(String remoteId, String name, String body, String fcmMessageId) {
        // A running service receives the message as a CHAT_MESSAGE start command. Otherwise the
        // static processChatMessage handles it, and that call takes name before remoteId.
        if (XmppConnectionService.isRunning) {
            Intent sendIntent = new Intent(context, XmppConnectionService.class);
            sendIntent.setAction("CHAT_MESSAGE");
            sendIntent.putExtra("remoteId", remoteId);
            sendIntent.putExtra("remoteName", name);
            sendIntent.putExtra("body", body);
            sendIntent.putExtra("fbId", fcmMessageId);
            context.startService(sendIntent);
        } else {
            XmppConnectionService.processChatMessage(context, name, remoteId, body, fcmMessageId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored before dispatch, so it is set even if a handler throws.
        lastIntent = intent;
        // The application context outlives this receiver, so the countdown thread and the
        // callbacks can still use it later.
        this.context = context.getApplicationContext();
        dispatchIntent(intent);
    }

}
