package eu.pelnemex.conversations.ui;

import jid.Jid;
import xmpp.Account;
import xmpp.Session;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eu.pelnemex.conversations.firebase.ProfilePictureUploader;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Publishes a picture chosen from the device as the profile picture of the account named by the
 * extra "account" (its JID). The picture is copied to the profile picture file of the account's
 * own chat and uploaded with ProfilePictureUploader, which checks size and the daily limit.
 */
public class PublishProfilePictureActivity extends XmppActivity {
	private static final int REQUEST_CHOOSE_PICTURE = 259;

	private Account account;
	private Uri pendingPicture;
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
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, getString(R.string.publish_choose_picture)), REQUEST_CHOOSE_PICTURE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CHOOSE_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			// The service is bound again only after onStart, so the upload waits for it.
			pendingPicture = data.getData();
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
		if (pendingPicture != null) {
			publish();
		}
	}

	private void publish() {
		final Uri picture = pendingPicture;
		pendingPicture = null;
		Session self = new Session(null, account, account.getJid(), 0);
		File file = connectionService.getFileBackend().getFile(self.getConversation(), false);
		file.getParentFile().mkdirs();
		try (InputStream in = getContentResolver().openInputStream(picture);
			 OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			status.setText(R.string.publish_read_failed);
			return;
		}
		preview.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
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
