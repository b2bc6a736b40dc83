package com.nortavo.videocalling;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.bradarex.apprtc.CallService;
import org.bradarex.apprtc.Global;

/**
 * Random live talk. Asks the backend to pass a LIVETALK message to a stranger, naming this user by
 * the live-talk id; the backend pairs two users who asked and sends each the other's message. The
 * device that gets such a message starts the call itself (the push handler calls
 * CallService.start) and then broadcasts REMOTE_FOUND, which this screen shows. Next asks for
 * another stranger.
 */
public class FirstActivity extends Activity {
    private static final String ACTION_REMOTE_FOUND = "com.nortavo.videocalling.REMOTE_FOUND";

    private TextView status;
    private Button next;
    /** A stranger was found since the last request. */
    private boolean found;

    private final BroadcastReceiver remoteFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            found = true;
            status.setText(R.string.live_talk_found);
            next.setEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        status = (TextView) findViewById(R.id.live_talk_status);
        next = (Button) findViewById(R.id.live_talk_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findStranger();
            }
        });
        // Registered for the whole life of the screen, so a match found while the call screen
        // covers it is still shown. Only this app sends the broadcast.
        IntentFilter filter = new IntentFilter(ACTION_REMOTE_FOUND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(remoteFoundReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(remoteFoundReceiver, filter);
        }
        findStranger();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(remoteFoundReceiver);
        super.onDestroy();
    }

    private void findStranger() {
        found = false;
        status.setText(R.string.live_talk_searching);
        next.setEnabled(false);
        CallService callService = CallService.getDefaultInstance();
        callService.sendMsgToStranger("LIVETALK", callService.getUserName(getApplicationContext()),
                Global.getSharedPreference(getApplicationContext()).getLiveTalkUserId(), getApplicationContext(),
                new CallService.Callback() {
                    @Override
                    public void onError(Exception e) {
                        status.setText(R.string.live_talk_not_found);
                        next.setEnabled(true);
                    }

                    @Override
                    public void onSuccess() {
                        // The stranger may have been found (the pair's message) before the answer came.
                        if (!found) status.setText(R.string.live_talk_waiting);
                        next.setEnabled(true);
                    }
                });
    }
}
