package eu.pelnemex.conversations.ui.threebytes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import eu.pelnemex.conversations.R;

import org.bradarex.apprtc.CallService;

/**
 * The outgoing call screen, opened from a chat with the contact's JID (prefix + id @ server) and
 * name. It places the call with CallService.initiateCall and shows whom it calls. The answer comes
 * as a CALL_RESPONSE push: CallEventsBroadcastReceiver opens the call screen (reading isVideoCall)
 * or reports the decline, and then broadcasts ACTION_STRING_FINISH, which ends this screen. Cancel,
 * back and the ring timeout decline the call towards the remote (a CALL_RESPONSE push that is not
 * answered), so that its phone stops ringing.
 */
public class OutgoingCallActivity extends Activity {
	/** The call placed last is a video call. */
	public static boolean isVideoCall = true;
	/** This side placed the call. */
	public static boolean isInitiator;
	/** As long as IncomingCallActivity rings. */
	private static final long RING_TIMEOUT_MS = 30000L;

	private String remoteId;
	private String remotePrefix;
	private String remoteName;
	private boolean ended;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable ringTimeout = new Runnable() {
		@Override
		public void run() {
			cancel(getString(R.string.call_no_answer, remoteName));
		}
	};

	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Without extras the call screen could not be opened; with them, the remote answered.
			String from = intent.getStringExtra("remoteId");
			if (from == null) {
				end(getString(R.string.call_failed, remoteName));
			} else if (from.equals(remoteId)) {
				end(intent.getBooleanExtra("answered", false) ? null : getString(R.string.call_declined, remoteName));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outgoing_call);
		String remoteJid = getIntent().getStringExtra("remoteJid");
		remoteName = getIntent().getStringExtra("remoteName");
		if (remoteJid == null || remoteJid.indexOf('@') < 3) {
			finish();
			return;
		}
		String local = remoteJid.substring(0, remoteJid.indexOf('@'));
		remotePrefix = local.substring(0, 2);
		remoteId = local.substring(2);
		if (remoteName == null) {
			remoteName = local;
		}
		isVideoCall = getIntent().getBooleanExtra("videoStatus", true);
		isInitiator = true;
		final TextView status = findViewById(R.id.call_status);
		status.setText(getString(R.string.call_calling, remoteName));

		IntentFilter filter = new IntentFilter("ACTION_STRING_FINISH");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(finishReceiver, filter);
		}

		CallService.getDefaultInstance().initiateCall(remoteId, isVideoCall, this, remotePrefix, true, new CallService.Callback() {
			@Override
			public void onError(Exception e) {
				Log.w("OutgoingCallActivity", "call not placed: " + e.getMessage());
				end(getString(R.string.call_failed, remoteName));
			}

			@Override
			public void onSuccess() {
				if (!ended) {
					status.setText(getString(R.string.call_ringing, remoteName));
					handler.postDelayed(ringTimeout, RING_TIMEOUT_MS);
				}
			}
		});
	}

	public void cancelCall(View view) {
		cancel(null);
	}

	@Override
	public void onBackPressed() {
		cancel(null);
	}

	/** Declines the call towards the remote, then ends this screen. */
	private void cancel(String message) {
		if (ended) {
			return;
		}
		CallService.getDefaultInstance().callResponse(remoteId, false, this, remotePrefix, new CallService.Callback() {
			@Override
			public void onError(Exception e) {
			}

			@Override
			public void onSuccess() {
			}
		});
		end(message);
	}

	/** Ends the screen once, showing the message when there is one. */
	private void end(String message) {
		if (ended) {
			return;
		}
		ended = true;
		handler.removeCallbacks(ringTimeout);
		if (message != null) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(ringTimeout);
		if (remoteId != null) {
			unregisterReceiver(finishReceiver);
		}
		super.onDestroy();
	}
}
