package eu.pelnemex.conversations.ui;

import jid.Jid;
import xmpp.Account;
import xmpp.Session;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eu.pelnemex.conversations.firebase.ProfilePictureUploader;
import eu.pelnemex.conversations.ui.threebytes.Custom_CameraActivity;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;

import java.io.File;

/**
 * Publishes a picture taken with the front camera (Custom_CameraActivity, after the camera
 * permission, code 8955) as the profile picture of the account named by the extra "account" (its
 * JID). The camera writes it to the profile picture file of the account's own chat, which
 * ProfilePictureUploader uploads, checking size and the daily limit.
 */
public class PublishProfilePictureActivity extends XmppActivity {
	private static final int REQUEST_TAKE_PICTURE = 259;
	private static final int REQUEST_CAMERA = 8955;

	private Account account;
	/** The account's own chat, whose profile picture file the camera writes. */
	private Session self;
	private boolean pendingPicture;
	private ImageView preview;
	private TextView status;
	private Button choose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_profile_picture);
		preview = (ImageView) findViewById(R.id.publish_preview);
		status = (TextView) findViewById(R.id.publish_status);
		choose = (Button) findViewById(R.id.publish_choose);
		choose.setEnabled(false);
		choose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasPermissionsFor(REQUEST_CAMERA)) {
					takePicture();
				} else {
					requestMissingPermissions(REQUEST_CAMERA);
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CAMERA && hasPermissionsFor(REQUEST_CAMERA)) {
			takePicture();
		}
	}

	private void takePicture() {
		self = new Session(null, account, account.getJid(), 0);
		File file = connectionService.getFileBackend().getFile(self.getConversation(), false);
		file.getParentFile().mkdirs();
		startActivityForResult(new Intent(this, Custom_CameraActivity.class).putExtra("uri", file.getPath()), REQUEST_TAKE_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_TAKE_PICTURE && resultCode == RESULT_OK) {
			// The service is bound again only after onStart, so the upload waits for it.
			pendingPicture = true;
			if (serviceBound && account != null) {
				publish();
			}
		}
	}

	@Override
	void onServiceBound() {
		try {
			account = connectionService.findAccount(Jid.fromString(getIntent().getStringExtra("account")));
		} catch (final InvalidJidException e) {
			account = null;
		}
		if (account == null) {
			finish();
			return;
		}
		choose.setEnabled(true);
		if (pendingPicture) {
			publish();
		}
	}

	private void publish() {
		pendingPicture = false;
		preview.setImageBitmap(BitmapFactory.decodeFile(connectionService.getFileBackend().getFile(self.getConversation(), false).getPath()));
		choose.setEnabled(false);
		status.setText(R.string.publish_uploading);
		new ProfilePictureUploader(getApplicationContext(), connectionService, new ProfilePictureUploader.UploadCallbackBase() {
			@Override
			public void onError(Exception exception) {
				status.setText(exception.getMessage());
				choose.setEnabled(true);
			}

			@Override
			public void onSuccess(String picture) {
				Toast.makeText(PublishProfilePictureActivity.this, R.string.publish_done, Toast.LENGTH_SHORT).show();
				finish();
			}
		}).uploadProfilePicture(self.getConversation());
	}

	@Override
	protected void onUiRefresh() {
	}
}
