/*
 * Uploads a conversation's picture file to a Firebase Storage bucket named in remote config and
 * hands the resulting link to a callback. uploadProfilePicture is the entry point. It checks
 * connectivity, sets up the named FirebaseApp through initFirebase, enforces a size cap and a
 * per-contact daily count, signs in anonymously when there is no current user, and only then runs
 * uploadFile. uploadFile attaches the upload listeners and turns a finished upload into a download
 * URL. For conversations whose type is not 2, it passes that URL to CallService for acceptance
 * before reporting success. The static dailyUploadCounts cache is shared by all instances, and
 * deletePicture reuses the same Firebase setup to remove an object by URL.
 */
package eu.pelnemex.conversations.firebase;

import xmpp.Conversation;
import xmpp.DownloadableFile;
import xmpp.Transferable;

import android.content.Context;
import android.net.Uri;
import android.util.LruCache;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.services.XmppConnectionService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.regex.Pattern;

import org.bradarex.apprtc.CallService;

public class ProfilePictureUploader implements Transferable {

    /**
     * Shared by every instance and keyed by the contact localpart; each value is the day as
     * ddMMyyyy, a dash, and that day's count of accepted uploads. At most 64 contacts are kept, so
     * an evicted contact starts counting again from 1.
     */
    private static LruCache<String, String> dailyUploadCounts = new LruCache<String, String>(64);
    private XmppConnectionService service;
    private UploadCallbackBase callback;
    private Context context;
    private DownloadableFile pictureFile;
    private Conversation conversation;
    private int progress;
    /**
     * Null until initFirebase runs; once it is set, later initFirebase calls return at once, so
     * storageBucket keeps the value it was first given.
     */
    private FirebaseStorage storage = null;
    private String storageBucket;
    private UploadTask uploadTask;
    /**
     * Set from the finished upload's total byte count inside the continuation.
     */
    int fileSize = 0;

    public ProfilePictureUploader(Context context, XmppConnectionService xmppConnectionService, UploadCallbackBase callback) {
        this.context = context;
        this.service = xmppConnectionService;
        this.callback = callback;
    }

    /**
     * Builds or reuses a FirebaseApp registered under the bucket name, so repeated uploads share
     * one app. It must run before any FirebaseApp.getInstance(storageBucket) call, and the public
     * methods call it right before theirs. Returns true on every path.
     */
    private boolean initFirebase() {
        if (storage != null) {
            return true;
        }

        storageBucket = XmppConnectionService.remoteConfig.getString("vivid_heat_bucket_for_profile");


        FirebaseApp firebaseApp = null;
        try {
            // getInstance throws when no app has that name yet; the empty catch leaves firebaseApp
            // null so the branch below creates it.
            firebaseApp = FirebaseApp.getInstance(storageBucket);
        } catch (Exception e) {

        }
        if (firebaseApp == null) {
            String firebaseDatabaseUrl = CallService.getDefaultInstance().getServerUrl("firebase", service.getApplicationContext());

            // Falls back to a fixed database URL when CallService has no server URL for firebase.
            if (firebaseDatabaseUrl == null) {

                firebaseDatabaseUrl = "https://firebase-db.example/";
            }
            FirebaseOptions options =
                    new FirebaseOptions.Builder()
                            .setApplicationId(XmppConnectionService.remoteConfig.getString("users_list_db_appid"))
                            .setApiKey(XmppConnectionService.remoteConfig.getString("users_list_db_apikey"))
                            .setDatabaseUrl(firebaseDatabaseUrl)
                            .build();
            // Registering the app under storageBucket lets the lookup above find it on the next
            // call.
            firebaseApp = FirebaseApp.initializeApp(service.getApplicationContext(), options, storageBucket);

        }
        storage = FirebaseStorage.getInstance(firebaseApp);

        return true;
    }

    /**
     * The status code is ignored: every call, whatever the number, detaches this uploader from the
     * conversation that uploadFile attached it to.
     */
    private void setUploadState(int status) {
        this.conversation.setTransfer(null);
    }

    /**
     * True when no DEFAULT_PICTURE preference is stored yet; the preference is read fresh on each
     * call.
     */
    private boolean isDefaultPictureMissing() {
        service.getPreferences().getString("USER_FB_ID", null);
        return service.getPreferences().getString("DEFAULT_PICTURE", null) == null;


    }

    /**
     * Precondition: storage, storageBucket, conversation and pictureFile must already be set,
     * which uploadProfilePicture does first. Both localparts need at least two characters, or
     * substring throws.
     */
    private void uploadFile() {


        String currentUser = conversation.getChat().getAccount().getJid().getLocalpart();
        String myNumber = currentUser.substring(0, 2);
        String fileName;
        String fileExtension = "";
        String finalFileName;

        String publicUserId = conversation.getChat().getContact().getJid().getLocalpart();
        String otherUser = publicUserId.substring(0, 2);
        String publicNumber = publicUserId.substring(2);

        StorageReference storageRef = storage.getReferenceFromUrl("gs://" + storageBucket);


        Uri file = Uri.fromFile(pictureFile);
        finalFileName = fileName = file.getLastPathSegment();

        // With an extension, a random suffix from 1000 to 99999 goes between the base name and the
        // extension, so photo.jpg becomes something like photo4821.jpg. A name without a dot keeps
        // its name and gets no suffix.
        if (fileName.lastIndexOf(".") > -1) {
            fileExtension = fileName.substring(fileName.lastIndexOf("."));
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
            fileName += (String.valueOf(new Random().nextInt(99000) + 1000));
            finalFileName = fileName + fileExtension;
        }
        // If the base name holds any character other than letters, digits, space, dot, underscore
        // or dash, the whole name becomes a random number plus the original extension, for example
        // 52310.jpg.
        if (!Pattern.matches("[a-zA-Z0-9 ._-]+", fileName)) {
            finalFileName = String.valueOf(new Random().nextInt(99000) + 1000) + fileExtension;
        }



        // Every picture is tagged image/jpeg whatever its extension, and caches may keep it for
        // 2592000 seconds, which is 30 days.
        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType("image/jpeg")
                .setCacheControl("public, max-age=2592000")
                .build();

        uploadTask = storageRef.child(
                "pictures/" +
                        currentUser +
                        "/" + finalFileName).putFile(file, metadata);
        storageRef.child(
                "pictures/" +
                        currentUser +
                        "/" + finalFileName);
        String fullUrl = "gs://" + storageBucket + "/" +
                "pictures/" +
                currentUser +
                "/" + finalFileName;
        // Listen for state changes, errors, and completion of the upload.

        StorageReference _storageRef = storageRef.child(
                "pictures/" +
                        currentUser +
                        "/" + finalFileName);
        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Long arithmetic keeps large byte counts from overflowing; for example, 512 of
                // 2048 bytes gives 25.
                ProfilePictureUploader.this.progress = (int) (100L * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
            }
        }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                System.out.println("Upload is paused");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                ProfilePictureUploader.this.setUploadState(3);
                if (ProfilePictureUploader.this.callback != null) {
                    ProfilePictureUploader.this.callback.onError(new Exception("Upload failed, try after some time"));
                }

            }
        }).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                // Turns a finished upload into a download-URL request for the same object;
                // rethrowing on failure makes the chained task fail with the upload's own
                // exception.
                if (task.isSuccessful()) {
                    fileSize = (int) task.getResult().getTotalByteCount();
                    return _storageRef.getDownloadUrl();

                }
                throw task.getException();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        if (task.isSuccessful()) {

                            Uri downloadUri = task.getResult();

                            // Type 2 conversations skip CallService and the daily count and report
                            // the trimmed link straight away.
                            if (conversation.getType() == 2) {
                                // Strips the remote-configured base path followed by aw, the
                                // contact number and an encoded slash, so the callback receives
                                // only the rest of the download URL.
                                String picture = downloadUri.toString().replace(XmppConnectionService.remoteConfig.getString("vivid_heat_profile_base_path") + "aw" + publicNumber + "%2F", "");
                                setUploadState(2);
                                if (callback != null) {
                                    callback.onSuccess(picture);
                                }
                            } else {
                                CallService.getDefaultInstance().uploadPicture(publicNumber, isDefaultPictureMissing(), fullUrl, downloadUri.toString(), context, new CallService.Callback() {
                                    @Override
                                    public void onError(Exception e) {
                                        if (callback != null) {
                                            callback.onError(new Exception("Your profile picture not as per our policy. Upload different picture."));
                                        }
                                        // A rejected picture is deleted from storage through its
                                        // download URL, so it does not stay in the bucket.
                                        setUploadState(3);
                                        StorageReference httpsReference = storage.getReferenceFromUrl(downloadUri.toString());
                                        httpsReference.delete();
                                    }

                                    @Override
                                    public void onSuccess() {
                                        // Only accepted uploads are counted. If the stored entry
                                        // has today's date and count 3, this stores today's date
                                        // with 4; a missing entry or an older date restarts at 1.
                                        String seg = dailyUploadCounts.get(publicUserId);
                                        Long count = 1L;
                                        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
                                        String currentDateString = sdf.format(new Date(System.currentTimeMillis()));
                                        if (seg != null) {
                                            String[] parts = seg.split("-");
                                            if (currentDateString.equals(parts[0])) {
                                                count = 1 + Long.parseLong(parts[1]);
                                            }
                                        }
                                        dailyUploadCounts.put(publicUserId, currentDateString + "-" + count);

                                        //uploaded recently..save it to user preference
                                        String picture = downloadUri.toString().replace(XmppConnectionService.remoteConfig.getString("vivid_heat_profile_base_path") + "aw" + publicNumber + "%2F", "");

                                        // Only the first accepted picture becomes DEFAULT_PICTURE;
                                        // later ones leave it unchanged.
                                        if (isDefaultPictureMissing()) {
                                            service.getPreferences().edit().putString("DEFAULT_PICTURE", picture).apply();
                                        }
                                        setUploadState(2);
                                        if (callback != null) {
                                            callback.onSuccess(picture);
                                        }
                                    }
                                });
                            }
                        } else {
                            // The toast appears on every unsuccessful completion, including ones
                            // the failure listener has already reported.
                            service.showToast(R.string.upload_failed_for_picture);
                            // An upload that went through but gave no link is reported and removed;
                            // a failed upload was already reported by the failure listener.
                            if (uploadTask.isSuccessful()) {
                                setUploadState(3);
                                if (callback != null) {
                                    callback.onError(new Exception("Upload failed, try after some time"));
                                }
                                // Deletes the uploaded object, since no link to it was obtained.
                                _storageRef.delete();
                            }
                        }
                    }
                }

        );

        // Attaches this uploader as the conversation's transfer once the listeners are in place;
        // the outcome paths call setUploadState, which detaches it again.
        conversation.setTransfer(this);
    }

    @Override
    public long getFileSize() {
        return 0;
    }

    /**
     * Reports an error to the callback in every case, even when no upload is running or the cancel
     * request is refused; the transfer is detached only when cancel returns true.
     */
    @Override
    public void cancel() {
        if (uploadTask != null) {
            if (uploadTask.cancel()) {
                setUploadState(3);
            }
        }
        if (this.callback != null) {
            this.callback.onError(new Exception("Upload failed."));
        }

    }

    @Override
    public int getProgress() {
        return this.progress;
    }

    @Override
    public boolean start() {
        return false;
    }

    /**
     * Removes the object at pictureUrl, signing in anonymously first if needed. The outcome of the
     * delete is not reported, and a failed sign-in skips the delete without notice.
     */
    public void deletePicture(String pictureUrl) {
        if (!service.hasInternetConnection()) {
            if (this.callback != null) {
                this.callback.onError(new Exception("No internet connections"));
            }
            return;
        }
        initFirebase();
        FirebaseAuth auth = FirebaseAuth.getInstance(FirebaseApp.getInstance(storageBucket));
        if (auth.getCurrentUser() == null) {
            auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        storage.getReferenceFromUrl(pictureUrl).delete();
                    }
                }
            });
        } else {
            storage.getReferenceFromUrl(pictureUrl).delete();
        }
    }

    /**
     * Stops with an error when offline, when the file is larger than 3145728 bytes (3 MiB), or
     * when this contact's count for today has reached the remote-configured max_files_in_a_day.
     */
    public void uploadProfilePicture(Conversation conversation) {
        if (!service.hasInternetConnection()) {
            if (this.callback != null) {
                this.callback.onError(new Exception("No internet connections"));
            }
            return;
        }
        initFirebase();
        this.conversation = conversation;
        // The file comes from the service's file backend for this conversation, and uploadFile
        // later uploads this same file.
        this.pictureFile = service.getFileBackend().getFile(this.conversation, false);

        //Check size
        String publicUserId = conversation.getChat().getContact().getJid().getLocalpart();
        if (pictureFile.length() > 3145728L) {
            setUploadState(9);
            if (this.callback != null) {
                this.callback.onError(new Exception("File size can not be more than 3145728MB"));
            }

        } else {
            String seg = dailyUploadCounts.get(publicUserId);

            if (seg != null) {
                String[] parts = seg.split("-");
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
                String currentDateString = sdf.format(new Date(System.currentTimeMillis()));
                if (currentDateString.equals(parts[0])) {
                    // An entry from another day never blocks, so the limit resets when the date
                    // changes; with a limit of 10, a stored count of 10 for today rejects the
                    // upload.
                    if (Long.parseLong(parts[1]) >= XmppConnectionService.remoteConfig.getLong("max_files_in_a_day")) {
                        setUploadState(10);
                        if (this.callback != null) {
                            this.callback.onError(new Exception("You can upload 10 profile picture in a day."));
                        }
                        return;
                    }
                }
            }

            FirebaseAuth auth = FirebaseAuth.getInstance(FirebaseApp.getInstance(storageBucket));
            // Anonymous sign-in happens only when the named app has no current user, and
            // uploadFile runs only after sign-in succeeds.
            if (auth.getCurrentUser() == null) {
                auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            uploadFile();
                        } else {
                            setUploadState(3);
                            if (ProfilePictureUploader.this.callback != null) {
                                ProfilePictureUploader.this.callback.onError(new Exception("Upload failed, try after some time."));
                            }
                        }
                    }
                });
            } else {
                uploadFile();
            }
        }
    }

    @Override
    public int getStatus() {
        return 519;
    }

    private interface UploadCallback {
        void onError(Exception exception);

        void onSuccess(String picture);
    }

    /**
     * Public abstract base that lets code outside this class implement the private UploadCallback
     * interface and pass it to the constructor.
     */
    public abstract static class UploadCallbackBase implements UploadCallback {
    }
}
