/*
 * Shows a full-screen incoming call, rings or vibrates according to the ringer mode and the stored
 * ringtone choice, and lets the user accept, decline, or decline and block all calls. onCreate
 * fills the static caller fields from the launch intent, and the static helpers, callbacks and
 * TimeoutTask read them. Ringing stops on accept, decline, the 30-second TimeoutTask, the
 * caller-ended broadcast, a change of ring volume or ringer mode, or the activity stopping while
 * the screen is on. Every path that closes the screen completes the wakeful intent held in
 * CallEventsBroadcastReceiver.lastIntent.
 */
package eu.pelnemex.conversations.ui.threebytes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import avatar.CallStatusHelper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.android.material.snackbar.Snackbar;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.CallService;
import org.bradarex.apprtc.Global;

public class IncomingCallActivity extends Activity {

	/**
	 * Static so the static sendCallMessage and the callbacks can read it; onCreate overwrites it
	 * for each new call, and accountPrefix is joined in front of it to form the user key, e.g.
	 * "aw" and "123" give "aw123".
	 */
	public static String remoteId;
	public static String remoteName;
	/**
	 * Set from the "videoStatus" extra through Boolean.valueOf, so only the text "true" in any
	 * letter case makes it true, and a missing extra gives false; it picks the button artwork and
	 * the missed-call wording.
	 */
	public static boolean isVideoCall=true;
	/**
	 * The ring timeout timer, shared through cancelTimeout; a cancelled Timer cannot be scheduled
	 * again, so onCreate creates a new one.
	 */
	public static Timer callTimer;
	/**
	 * Captured when ringing starts; stopRinging uses it to choose between stopping the player and
	 * cancelling the vibrator.
	 */
	private int ringerMode;
	private MediaPlayer ringtonePlayer;
	private Vibrator vibrator;
	private VolumeObserver volumeObserver;
	/**
	 * Cleared on accept, decline or timeout; onStop and callerEndedReceiver act only while it is
	 * still true.
	 */
	private boolean ringing=true;
	/**
	 * Set by blockUserFromIncomingCall so that ignoreCall waits one second before finishing, which
	 * keeps the Snackbar on screen.
	 */
	boolean rejectAllCalls = false;
	/**
	 * Taken from the "appPrefix" extra and defaulted to "aw"; it prefixes remoteId in the
	 * invalidRemotes keys, the avatar lookup and the chat sender address.
	 */
	private String accountPrefix;

	/**
	 * The caller ended the call before an answer: its CALL_RESPONSE push, not answered, comes from
	 * the push handler as ACTION_STRING_FINISH. Ringing ends as on the timeout.
	 */
	private final BroadcastReceiver callerEndedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores broadcasts for another caller, for an answered call, or once ringing has
			// already ended.
			if (ringing && remoteId != null && remoteId.equals(intent.getStringExtra("remoteId")) && !intent.getBooleanExtra("answered", false)) {
				cancelTimeout();
				TimeoutTask missed = new TimeoutTask();
				missed.remoteName = remoteName;
				missed.remoteId = remoteId;
				missed.context = getApplicationContext();
				// run() is called directly on the main thread rather than scheduled, so the
				// missed-call message, status change and finish happen at once.
				missed.run();
			}
		}
	};


	/**
	 * Sends the "You were on call." chat message, then reports acceptance through callResponse;
	 * the call itself starts only in onSuccess, after the CallActivity statics are set.
	 */
	private void sendAcceptResponse() {
		IncomingCallActivity.sendCallMessage(IncomingCallActivity.remoteName,IncomingCallActivity.remoteId,false,getApplicationContext(),this.accountPrefix);
		CallService.getDefaultInstance().callResponse(IncomingCallActivity.remoteId, true, this, accountPrefix, new CallService.Callback() {
			@Override
			public void onSuccess() {
				// Fills CallActivity's static ad ids, signalling URL and remote prefix before
				// start, which is handed several of these values as arguments.
				CallActivity.interstitialAdId = XmppConnectionService.remoteConfig.getString("interstitial_ad_end_call_with_friends");
				CallActivity.nativeAdId = XmppConnectionService.remoteConfig.getString("native_ad_end_call_with_friends");
				CallActivity.calleeSignallingUrl = CallActivity.signallingUrl();
				CallActivity.remotePrefix = accountPrefix;
				CallService.getDefaultInstance().start(IncomingCallActivity.remoteId,IncomingCallActivity.isVideoCall, IncomingCallActivity.this,
						null, false, false, false,false,false, remoteName, "", "",CallActivity.videoWidth, CallActivity.videoHeight,
						CallActivity.calleeSignallingUrl, CallActivity.calleeIceServers,CallActivity.calleeInitiator, CallActivity.remotePrefix,false,new CallService.Callback() {
							@Override
							public void onSuccess() {
							}

							@Override
							public void onError(Exception e) {

							}
						});

				// Completing the wakeful intent releases the wake lock taken when the call push
				// arrived.
				if (CallEventsBroadcastReceiver.lastIntent!=null)
					WakefulBroadcastReceiver.completeWakefulIntent(CallEventsBroadcastReceiver.lastIntent);
				// A successful response clears any earlier INVALID_REMOTE mark for this user key.
				if (XmppConnectionService.invalidRemotes!=null)
					XmppConnectionService.invalidRemotes.remove(accountPrefix+remoteId);
				finish();
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				// Only the exact message "INVALID_REMOTE" records the user key with the current
				// time; every error still finishes the screen.
				if(e.getMessage()!=null && e.getMessage().equals("INVALID_REMOTE"))
				{
					if (XmppConnectionService.invalidRemotes!=null)
						XmppConnectionService.invalidRemotes.put(accountPrefix+remoteId,new Date(System.currentTimeMillis()));
				}
                if (CallEventsBroadcastReceiver.lastIntent!=null)
                    WakefulBroadcastReceiver.completeWakefulIntent(CallEventsBroadcastReceiver.lastIntent);

                finish();
			}
		});
	}

	/**
	 * Does nothing when no timer has been created yet.
	 */
	public static void cancelTimeout() {
		if(IncomingCallActivity.callTimer!=null)
			IncomingCallActivity.callTimer.cancel();
	}

	private void notifyMissedCall(String remoteName,String remoteId) {
		IncomingCallActivity.sendCallMessage(remoteName,remoteId,true,getApplicationContext(),this.accountPrefix);
	}

	/**
	 * Builds the sender address as prefix + remoteId + "@" + the XMPP_SERVER preference, e.g.
	 * "aw", "123" and server S give "aw123@S". The message goes to the running service as a
	 * CHAT_MESSAGE intent, or straight to processChatMessage when the service is not running.
	 */
	public static void sendCallMessage(String remoteName, String remoteId, boolean isMissed, Context context, String prefix)
	{
		String from = prefix+remoteId + "@" + Global.getSharedPreference(context).preferences.getString("XMPP_SERVER", "");

		String message="";
		if(isMissed)
		{
			if(isVideoCall)
				message = "You missed video call.";
			else message = "You missed call.";
		}
		else message = "You were on call.";
		if (!message.equals("")) {
			if (XmppConnectionService.isRunning) {
				Intent sendMessageIntent = new Intent(context, XmppConnectionService.class);
				sendMessageIntent.setAction("CHAT_MESSAGE");
				sendMessageIntent.putExtra("remoteId", from);
				sendMessageIntent.putExtra("remoteName", remoteName);
				sendMessageIntent.putExtra("body", message);
				context.startService(sendMessageIntent);
			}
			else {
				XmppConnectionService.processChatMessage(context,remoteName,from, message,"");
			}
		}
	}

	/**
	 * Can run more than once (volume change, then timeout or onStop); it stops only what onCreate
	 * started for the captured ringer mode.
	 */
	private void stopRinging() {
		getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
		if (ringerMode == AudioManager.RINGER_MODE_NORMAL && ringtonePlayer != null) {
			ringtonePlayer.stop();
		} else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE && vibrator != null) {
			vibrator.cancel();
		}
	}
	/**
	 * With permissions missing it only requests them and returns, leaving the call ringing, so the
	 * user has to tap again after granting. Otherwise ringing is cleared before the timeout is
	 * cancelled, so neither onStop nor the caller-ended receiver can also close the call.
	 */
	public void acceptCall(View view) {

		if (!hasCallPermissions()) {
			requestCallPermissions();
			return;
		}

		view.setEnabled(false);
		ringing=false;
		stopRinging();
		cancelTimeout();
		((TextView)findViewById(R.id.call_status)).setText("Connecting to "+remoteName);
		view.setVisibility(View.INVISIBLE);
		findViewById(R.id.icon_video).setVisibility(View.INVISIBLE);

		sendAcceptResponse();
	}

	/**
	 * Stores "notification_allcalls_block" as true, shows the Snackbar, then declines the call
	 * through ignoreCall.
	 */
	public void blockUserFromIncomingCall(View view) {
		rejectAllCalls = true;
		Global.getSharedPreference(getApplicationContext()).preferences.edit().putBoolean("notification_allcalls_block", true).apply();
		Snackbar.make(findViewById(R.id.nothing), "Enabled Reject all calls. Can disable from menu:App>Settings>Reject all calls", Snackbar.LENGTH_LONG).show();
		ignoreCall(view);
	}

	/**
	 * BLUETOOTH_CONNECT is checked only on Android 12 (S) and later and counts as granted below
	 * that; POST_NOTIFICATIONS is requested but is not part of this check.
	 */
	public boolean hasCallPermissions() {
		boolean camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED;
		boolean audio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED;
		boolean phoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED;
		boolean bluetooth = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			bluetooth = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
		}
		return camera && (audio & phoneState & bluetooth);
	}

	/**
	 * Requests only the permissions still missing, plus POST_NOTIFICATIONS on Android 13 and
	 * later, under request code 8954, which onRequestPermissionsResult matches; nothing is
	 * requested when the list is empty.
	 */
	public void requestCallPermissions() {
		boolean camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED;
		boolean audio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED;
		boolean phoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED;
		boolean bluetooth = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			bluetooth = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
		}
		List<String> permissionRequest = new ArrayList<>();
		if (!camera) {
			permissionRequest.add(Manifest.permission.CAMERA);
		}
		if (!audio) {
			permissionRequest.add(Manifest.permission.RECORD_AUDIO);
		}
		if (!phoneState) {
			permissionRequest.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (!bluetooth) {
			permissionRequest.add(Manifest.permission.BLUETOOTH_CONNECT);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
				!= PackageManager.PERMISSION_GRANTED) {
			permissionRequest.add(Manifest.permission.POST_NOTIFICATIONS);
		}

		if (permissionRequest.size() > 0) {
			ActivityCompat.requestPermissions(IncomingCallActivity.this, permissionRequest.toArray(new String[permissionRequest.size()]), 8954);
		}
	}

	/**
	 * Finishes without waiting for the callResponse callback, so the callback only updates
	 * invalidRemotes; status "N" marks the call screen as closed.
	 */
	public void ignoreCall(View view) {
		IncomingCallActivity.sendCallMessage(IncomingCallActivity.remoteName,IncomingCallActivity.remoteId,false,getApplicationContext(),this.accountPrefix);

		view.setEnabled(false);
		stopRinging();
		ringing=false;
		cancelTimeout();
		CallStatusHelper.setCallStatus("N",getApplicationContext() );
		CallService.getDefaultInstance().callResponse(IncomingCallActivity.remoteId, false, this,accountPrefix, new CallService.Callback() {
			@Override
			public void onSuccess() {
				if (XmppConnectionService.invalidRemotes!=null)
					XmppConnectionService.invalidRemotes.remove(accountPrefix+remoteId);
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				if(e.getMessage()!=null && e.getMessage().equals("INVALID_REMOTE"))
				{
					if (XmppConnectionService.invalidRemotes!=null)
						XmppConnectionService.invalidRemotes.put(accountPrefix+remoteId,new Date(System.currentTimeMillis()));
				}
			}
		});
		if (CallEventsBroadcastReceiver.lastIntent!=null)
			WakefulBroadcastReceiver.completeWakefulIntent(CallEventsBroadcastReceiver.lastIntent);

		// The one-second delay keeps the block Snackbar visible before the activity closes.
		if (rejectAllCalls) {
			findViewById(R.id.nothing).postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 1000);

		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.incoming_call);

		// Stops the receiver's pending timeout thread now that this screen is showing.
		if (CallEventsBroadcastReceiver.timeoutThread != null) {
			CallEventsBroadcastReceiver.timeoutThread.interrupt();
		}

		// Mark the incoming call screen as shown
		CallStatusHelper.setCallStatus("Y", getApplicationContext());
		// Removes the incoming-call notification, since this screen replaces it.
		NotificationManager notificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(CallActivity.callNotificationId);
		if (getActionBar() != null) {
			getActionBar().hide();
		}
		// Lets the screen show over the lock screen, turn the display on and keep it on while
		// ringing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		Bundle intentData = getIntent().getExtras();
		if (intentData == null) {
			finish();
		}
		try {
			IncomingCallActivity.remoteId = intentData.getString("remoteId");
			IncomingCallActivity.remoteName = intentData.getString("remoteName");
			IncomingCallActivity.isVideoCall = Boolean.valueOf(intentData.getString("videoStatus"));
			accountPrefix = intentData.getString("appPrefix");
		} catch (Exception e) {
			finish();
		}

		// Falls back to "aw" when the launch intent carries no prefix.
		if(accountPrefix == null) {
			accountPrefix = "aw";
		}
		String user_id = accountPrefix+remoteId;

		// Put avatar
		final ImageView avatarView=findViewById(R.id.avatar);
		// A value starting with "http" is loaded as is, any other non-null value is treated as an
		// id and put into the graph picture URL with "/picture?type=large", and null shows the
		// default avatar.
		final String avatarUrl = XmppConnectionService.resolvePictureUrl(user_id, getApplicationContext(), "large", null);

		if (avatarUrl !=null && avatarUrl.startsWith("http")) {
			Glide.with(this)
					.asBitmap()
					.load(avatarUrl)
					.centerCrop()
					.placeholder(R.drawable.default_avatar)
					.circleCrop()
					.into(new BitmapImageViewTarget(avatarView) {
						// Wraps the loaded bitmap in a circular RoundedBitmapDrawable before
						// showing it.
						@Override
						protected void setResource(Bitmap resource) {
							RoundedBitmapDrawable circularBitmapDrawable =
									RoundedBitmapDrawableFactory.create(getApplicationContext().getResources(), resource);
							circularBitmapDrawable.setCircular(true);
							avatarView.setImageDrawable(circularBitmapDrawable);
						}
					});
		} else if (avatarUrl !=null){
			Glide.with(this)
					.asBitmap()
					.load(XmppConnectionService.graph_google_url+avatarUrl+"/picture?type=large")
					.centerCrop()
					.placeholder(R.drawable.default_avatar)
					.circleCrop()
					.into(new BitmapImageViewTarget(avatarView) {
						@Override
						protected void setResource(Bitmap resource) {
							RoundedBitmapDrawable circularBitmapDrawable =
									RoundedBitmapDrawableFactory.create(getApplicationContext().getResources(), resource);
							circularBitmapDrawable.setCircular(true);
							avatarView.setImageDrawable(circularBitmapDrawable);
						}
					});
		}
		else {
			Glide.with(this)
					.load(R.drawable.default_avatar)
					.placeholder(R.drawable.default_avatar)
					.into(avatarView);
		}

		final TextView status = this.findViewById(R.id.call_status);
		if(IncomingCallActivity.isVideoCall) {
			(findViewById(R.id.icon_video)).setBackgroundResource(R.drawable.oval_approve);
			(findViewById(R.id.icon_dont)).setBackgroundResource(R.drawable.oval_disapprove);
		}
		else {
			(findViewById(R.id.icon_video)).setBackgroundResource(R.drawable.oval_approve_audio);
			(findViewById(R.id.icon_dont)).setBackgroundResource(R.drawable.oval_disapprove_audio);
		}
		status.setText("Call from "+IncomingCallActivity.remoteName);
		// On Android 14 and later, with a target of 14 or higher, a runtime receiver must declare
		// whether it is exported; RECEIVER_NOT_EXPORTED limits it to this app's own broadcasts.
		// onDestroy unregisters it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			registerReceiver(callerEndedReceiver, new IntentFilter("ACTION_STRING_FINISH"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(callerEndedReceiver, new IntentFilter("ACTION_STRING_FINISH"));
		}


		// The observer records the current ring volume and ringer mode as it is built; it is
		// registered on all system settings and their descendants.
		volumeObserver = new VolumeObserver(this, new Handler());
		getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);

		try {
			Uri uriRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			boolean isNotificationEnabled= Global.getSharedPreference(this).preferences.getBoolean("show_notification",true);
			if(isNotificationEnabled){
				String item = "default";
				try {
					item = Global.getSharedPreference(this).preferences.getString("notification_ringtone_audiovideo", "default");
				}
				catch (Exception e)
				{}
				// An empty stored ringtone means silent, so no sound plays. Vibrate mode still
				// vibrates. "default", as when none is stored, keeps the system ringtone, and any
				// other value is parsed as a ringtone URI.
				if(item!=null && item.equals(""))
				{//silent
					isNotificationEnabled=false;
				}
				else if(item!=null && !item.equals("default"))
				{//custom ringtone
					uriRingtone = Uri.parse(item);
				}
			}

			// The data source is set even when sound is disabled. If it throws, the catch skips
			// the rest and ringerMode keeps its default 0, which is RINGER_MODE_SILENT, so
			// stopRinging does nothing.
			ringtonePlayer = new MediaPlayer();
			ringtonePlayer.setDataSource(this, uriRingtone);
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			ringerMode = audioManager.getRingerMode();

			// Plays only in normal ringer mode with sound not disabled; it loops on the ring
			// stream until stopRinging.
			if (ringerMode == AudioManager.RINGER_MODE_NORMAL &&
					ringtonePlayer != null && isNotificationEnabled)
			{
				ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
				ringtonePlayer.setLooping(true);
				ringtonePlayer.prepare();
				ringtonePlayer.start();
			}
			else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// Start without a delay, Vibrate for 2000 milliseconds, Sleep/silent for 1000 milliseconds...
				long[] pattern = {0, 2000, 1000, 2000, 1000};
				// Repeat index 1 means that after the first pass the pattern restarts from 2000 ms
				// on and 1000 ms off, until cancel().
				vibrator.vibrate(pattern, 1);
			}
		}
		catch(Exception e) {// Catch the exceptions as media player can throw runtime exception

		}

		// Cancels any timer left from an earlier call before replacing it, so the old task cannot
		// close this new call.
		IncomingCallActivity.cancelTimeout();
		IncomingCallActivity.callTimer = new Timer();
		IncomingCallActivity.TimeoutTask task = new IncomingCallActivity.TimeoutTask();
		task.remoteName = IncomingCallActivity.remoteName;
		task.remoteId = IncomingCallActivity.remoteId;
		task.context  = this.getApplicationContext();
		// The task keeps its own timer so it can cancel it after running.
		task.timer = IncomingCallActivity.callTimer;
		// Stop ringing after 30 seconds
		IncomingCallActivity.callTimer.schedule(task,30000L);

		// Asks for permissions while ringing so that tapping accept does not stop at the prompt.
		if (!hasCallPermissions()) {
			requestCallPermissions();
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate.
		unregisterReceiver(callerEndedReceiver);
		if (ringtonePlayer != null) {
			ringtonePlayer.release();
			ringtonePlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Only request code 8954 is handled. If permissions are still missing and none of the four may
	 * show a rationale, a dialog sends the user to this app's details settings, or to the
	 * application list when that screen is not found; otherwise it asks again. POST_NOTIFICATIONS
	 * plays no part in this choice.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case 8954: {//call permission
				if (!hasCallPermissions()) {
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
							&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
							|| !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT))) {
						// user also CHECKED "never ask again":
						// direct the user to the app settings
						new AlertDialog.Builder(IncomingCallActivity.this)
								.setTitle(R.string.permission_denied_header)
								.setMessage(this.getString(R.string.permission_denied_message))
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										try {
											Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
											intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
											startActivity(intent);
										} catch (android.content.ActivityNotFoundException ex) {
											Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
											startActivity(intent);
										}
									}
								})
								.show();

					} else {// user did NOT check "never ask again": ask again
						requestCallPermissions();
					}
				}
				return;
			}
			default: {

			}

		}
	}


	/**
	 * If the screen is on and the call is still ringing, leaving it counts as a dismissal: ringing
	 * stops, the wakeful intent is completed and the activity finishes, with no call response or
	 * chat message. With the screen off it keeps ringing.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		if (ringing && pm.isScreenOn()) {
			stopRinging();
			if (CallEventsBroadcastReceiver.lastIntent != null) {
				WakefulBroadcastReceiver.completeWakefulIntent(CallEventsBroadcastReceiver.lastIntent);
			}
			finish();
		}
	}

	/**
	 * Stops ringing when the user changes the ring volume or ringer mode, for example with a
	 * volume key. Other settings changes also call onChange but leave it ringing because both
	 * values match the snapshot.
	 */
	public class VolumeObserver extends ContentObserver {

		Context context;
		int initialVolume;
		int initialRingerMode;

		public VolumeObserver(Context c, Handler handler) {
			super(handler);
			context = c;

			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			initialVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
			initialRingerMode = audio.getRingerMode();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int currentVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
			int currentRingerMode = audio.getRingerMode();

			if(currentRingerMode != initialRingerMode || currentVolume != initialVolume) {
				stopRinging();
			}
		}
	}

	/**
	 * Empty, so the back button cannot leave the call screen.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Decrements the shared activity counter; when it reaches -1 it calls goOffline and resets the
	 * counter to 0.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (--XmppActivity.activityStartCount == -1) {
			XmppActivity.goOffline(IncomingCallActivity.this);
			XmppActivity.activityStartCount = 0;
		}
	}

	/**
	 * Runs on the Timer's thread after 30 seconds, or directly from callerEndedReceiver. It sends
	 * the missed-call message, sets status "N", stops ringing, completes the wakeful intent and
	 * finishes.
	 */
	class TimeoutTask extends TimerTask
	{

		/**
		 * Copied at scheduling time, so the message names this task's caller even if a later call
		 * overwrites the static fields.
		 */
		public String remoteName;
		public String remoteId;
		public Context context;
		public Timer timer;

		@Override
		public void run() {
			IncomingCallActivity.this.notifyMissedCall(remoteName,remoteId);
			CallStatusHelper.setCallStatus("N", context);
			IncomingCallActivity.this.ringing=false;
			IncomingCallActivity.this.stopRinging();
			if (CallEventsBroadcastReceiver.lastIntent!=null)
				WakefulBroadcastReceiver.completeWakefulIntent(CallEventsBroadcastReceiver.lastIntent);
			IncomingCallActivity.this.finish();
			// A scheduled task cancels its own Timer, so the Timer's thread ends and lets this
			// activity go.
			if (timer != null)
				timer.cancel();
		}
	}
}
