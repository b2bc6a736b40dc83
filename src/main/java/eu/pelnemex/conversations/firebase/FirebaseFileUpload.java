/*
 * Uploads a message's local file to the default Firebase Storage bucket under a path built from
 * the account and contact JIDs, then hands the download link to CallService.sendFile and marks the
 * message from the result. send first checks local limits: a one-day block after a recipient was
 * reported invalid, a 5 MiB size cap and a daily per-contact count. After an anonymous sign-in if
 * needed, it calls uploadFile, which chains the upload, the download-link lookup and the hand-off
 * as Task callbacks. The static dailyUploads cache is shared by all instances: send reads it, and
 * each successful hand-off increments it. The failure paths end in notifyStatus.
 */
package eu.pelnemex.conversations.firebase;

import xmpp.DownloadableFile;
import xmpp.Message;
import xmpp.Transferable;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.LruCache;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.services.XmppConnectionService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.regex.Pattern;

import org.bradarex.apprtc.CallService;

public class FirebaseFileUpload implements Transferable {
    // Per contact: "ddMMyyyy-count" of files sent on that day.
    private static LruCache<String, String> dailyUploads = new LruCache<>(64);
    private Context context;
    private XmppConnectionService service;
    private Message message;
    private DownloadableFile file;
    private UploadTask upload;
    private int progress;
    /**
     * Written by the continuation from the upload's total byte count, and passed on to sendFile.
     */
    int fileSize = 0;

    public FirebaseFileUpload(Context context, XmppConnectionService service) {
        this.context = context;
        this.service = service;
    }

    /**
     * Used by the failure and rejection paths; the success path detaches the transferable and
     * marks the message itself.
     */
    private void notifyStatus(int status) {
        this.message.setTransferable(null);
        this.service.markMessage(this.message, status);
    }

    private void uploadFile() {
        String accountJid = message.getConversation().getAccount().getJid().toString();
        // The first two characters of each JID are sent as a prefix and the rest as the id, e.g.
        // "ab12345" gives "ab" and "12345".
        String prefixAccountJid =  accountJid.substring(0, 2);
        String contactJid = message.getConversation().getContact().getJid().toString();
        String prefixContactJid = contactJid.substring(0,2);
        String contactId = contactJid.substring(2);
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReferenceFromUrl("gs://vcserviceaw.appspot.com");
        Uri fileUri = Uri.fromFile(file);
        String lastSegment = fileUri.getLastPathSegment();
        String extension = "";
        // "photo.jpg" becomes "photoNNNN.jpg", with a random number from 1000 to 99999 added to
        // the base; a name with no dot keeps no extension and gets no number.
        if (lastSegment.lastIndexOf(".") > -1) {
            extension = lastSegment.substring(lastSegment.lastIndexOf("."));
            lastSegment = lastSegment.substring(0, lastSegment.lastIndexOf("."))+String.valueOf(new Random().nextInt(99000) + 1000);
        }
        String fileName = lastSegment+extension;
        // The check runs on the base with its number added; a base with other characters, such as
        // "fête", is replaced by the number alone, e.g. "5310.png".
        if ( !Pattern.matches("[a-zA-Z0-9 ._-]+", lastSegment) ) {
            fileName = String.valueOf(new Random().nextInt(99000) + 1000)+extension;
        }
        upload = storageRef.child("files/" + accountJid + "/" + contactJid + "/" + fileName).putFile(fileUri);
        // The same path as the upload, used later for the download link and for deleting the
        // object.
        final StorageReference fileRef = storageRef.child("files/" + accountJid + "/" + contactJid + "/" + fileName);
        upload.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                try {
                    // When the total is 0, the integer division throws, and the catch leaves
                    // progress unchanged.
                    progress = (int) ((100 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount());
                    service.updateConversationUi();
                } catch (Exception e) {

                }
            }
        }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                System.out.println("Upload is paused");
            }
        }).addOnFailureListener(
                new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // Handle unsuccessful uploads
                        notifyStatus(3);
                    }
                }
        ).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    // Rethrowing makes the chained task fail, so the complete listener sees an
                    // upload failure as unsuccessful.
                    throw task.getException();
                }

                fileSize = (int) task.getResult().getTotalByteCount();
                return fileRef.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    final Uri downloadUri = task.getResult();
                    // force is "N" when the contact has status "0", and null otherwise.
                    String force = service.databaseBackend.hasContactWithStatus(contactJid, "0")?"N":null;
                    CallService.getDefaultInstance().sendFile(contactId, downloadUri.toString(), fileSize, prefixAccountJid, prefixContactJid, context, force, new CallService.Callback() {
                        @Override
                        public void onError(Exception error) {
                            if(error.getMessage() != null && error.getMessage().equals("INVALID_REMOTE")) {
                                // prefixContactJid plus contactId rebuilds the full contact JID,
                                // the key that send checks for its one-day block.
                                XmppConnectionService.invalidRemotes.put(prefixContactJid+contactId, new Date(System.currentTimeMillis()));
                                notifyStatus(11);
                                service.showToast(R.string.recipient_invalid);
                            } else if(error.getMessage() != null && error.getMessage().equals("INVALID_VERSION")) {
                                notifyStatus(3);
                            } else {
                                notifyStatus(3);
                            }
                            // After any error, the uploaded object is deleted again, located by
                            // its download URL.
                            FirebaseStorage.getInstance().getReferenceFromUrl(downloadUri.toString()).delete();
                        }

                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(Uri.fromFile(file));
                            service.sendBroadcast(intent);
                            message.setTransferable(null);
                            // The counterpart is set to the conversation's bare JID before the
                            // message is marked sent.
                            message.setCounterpart(message.getConversation().getJid().toBareJid());
                            service.markMessage(message, 2);
                            String fileDetail = dailyUploads.get(contactJid);
                            String today = new SimpleDateFormat("ddMMyyyy").format(new Date(System.currentTimeMillis()));
                            // An entry for today with count 2 becomes count 3; an entry from
                            // another day, or none, restarts at 1.
                            Long count = Long.valueOf(1);
                            if(fileDetail != null) {
                                String record[] = fileDetail.split("-");
                                if (record[0].equals(today)) {
                                    count = Long.parseLong(record[1]) + 1;
                                }
                            }
                            dailyUploads.put(contactJid, today+"-"+count);
                        }
                    });
                } else {
                    service.showToast(R.string.file_upload_failed);
                    // An upload that went through but gave no link is marked failed and removed;
                    // a failed upload was already marked by the failure listener.
                    if (upload.isSuccessful()) {
                        notifyStatus(3);
                        fileRef.delete();
                    }
                }
            }
        });
        // The message is marked 1 once the upload is queued; the callbacks later replace this
        // through notifyStatus or markMessage(..., 2).
        message.setTransferable(this);
        service.markMessage(message, 1);
    }

    @Override
    public long getFileSize() {
        return 0L;
    }

    @Override
    public void cancel() {
        // The message is marked failed only when the task actually accepted the cancel.
        if(upload.cancel()) {
            notifyStatus(3);
        }
    }

    @Override
    public int getProgress() {
        return this.progress;
    }

    @Override
    public int getStatus() {
        // Always reports 519, whatever state the upload is in.
        return 519;
    }

    @Override
    public boolean start() {
        // Uploads begin only through send, so start always returns false.
        return false;
    }

    public void send(final Message message) {
        this.message = message;
        this.file = this.service.getFileBackend().getFile(message, false);
        // The folder and its .nomedia marker are set up before any limit check can end the call.
        this.file.getParentFile().mkdirs();
        File noMedia = new File(file.getParentFile().getPath() + "/.nomedia");
        if(!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final String contactJid = message.getConversation().getContact().getJid().toString();
        // A contact reported as invalid is not sent to again for a day.
        Date remoteTime = XmppConnectionService.invalidRemotes.get(contactJid);
        // 60*60*1000*24 is 86400000 ms; a contact reported at time T is refused until T plus one
        // day.
        if(remoteTime != null && System.currentTimeMillis() < remoteTime.getTime()+(60*60*1000*24)) {
            notifyStatus(11);
            return;
        }
        // 5242880 bytes is 5 MiB, compared with the local file length.
        final long MAX_FILE_SIZE = 5242880L;
        if (this.file.length() > MAX_FILE_SIZE) {
            notifyStatus(9);
            return;
        }
        String fileDetail = dailyUploads.get(contactJid);
        if(fileDetail != null) {
            String record[] = fileDetail.split("-");
            String today = new SimpleDateFormat("ddMMyyyy").format(new Date(System.currentTimeMillis()));
            // The remoteConfig limit applies only when the stored day is today; a count of 3
            // against a limit of 3 rejects the file with status 10.
            if(today.equals(record[0]) && Long.parseLong(record[1]) >= XmppConnectionService.remoteConfig.getLong("max_files_in_a_day")) {
                notifyStatus(10);
                return;
            }
        }
        // Sign-in uses the default app, the same one that uploadFile's storage uses.
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        if(mAuth.getCurrentUser() == null) {
            mAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (!task.isSuccessful()) {
                        notifyStatus(3);
                        return;
                    }
                    uploadFile();
                }
            });
        } else {
            uploadFile();
        }
    }
}
