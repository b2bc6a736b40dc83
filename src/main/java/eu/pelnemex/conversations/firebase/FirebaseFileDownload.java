/*
 * Downloads a message's attached file from Firebase Storage into the local file backend, and
 * reports status and progress through the Transferable interface. prepare binds the message, picks
 * the local file name and resolves the storage URL and bucket. After an anonymous sign-in if
 * needed, it reads the remote object's metadata and may start a small download on its own. start
 * repeats that setup and then downloads directly. downloadFile writes the file, updates and
 * announces the message, and deletes the remote object once the local copy is stored. delete
 * removes a remote object from its URL alone. parseUrl and initStorage cache storageUrl, bucket
 * and storage on the instance, so later calls reuse the first URL, and start relies on the url
 * that prepare stored.
 */
package eu.pelnemex.conversations.firebase;

import xmpp.DownloadableFile;
import xmpp.Message;
import xmpp.Transferable;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import eu.pelnemex.conversations.services.XmppConnectionService;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class FirebaseFileDownload implements Transferable {
    /**
     * Static, so every instance shares one parsed copy of the remoteConfig "buckets" JSON; it is
     * set back to null after a successful refetch so the next initStorage parses it again.
     */
    private static BucketConfig bucketConfig;
    /**
     * Set only by downloadFile, so it stays null when cancel comes before any download has begun.
     */
    private FileDownloadTask downloadTask;
    private Message message;
    private XmppConnectionService service;
    private DownloadableFile file;
    private URL url;
    private int status = 515;
    /**
     * Percentage from 0 to 100, written by the progress listener in downloadFile.
     */
    private int progress;
    /**
     * Stays null until the first parseUrl call; once it is set, parseUrl ignores any later URL.
     */
    private String storageUrl = null;
    private String bucket;
    /**
     * Cached by initStorage for this instance; once set, the bucket is not looked up again.
     */
    private FirebaseStorage storage = null;
    /**
     * True only while a download started by checkMetadata runs; on success it makes downloadFile
     * push a notification, and start and the failure handler clear it.
     */
    private boolean autoAccept;

    public FirebaseFileDownload(XmppConnectionService service) {
        this.service = service;
    }

    @Override
    public long getFileSize() {
        return 0L;
    }

    @Override
    public void cancel() {
        if (downloadTask != null) {
            downloadTask.cancel();
        }
        // The status is reset even when no task existed, and the UI is refreshed to show it.
        status = 515;
        service.updateConversationUi();
    }

    @Override
    public int getProgress() {
        return this.progress;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public boolean start() {
        // Returns false with status and autoAccept untouched, so the caller can try again later.
        if(!service.hasInternetConnection()) {
            return false;
        }
        // A download the user starts by hand pushes no notification when it completes.
        autoAccept = false;
        parseUrl(url);
        // False when the bucket has no credentials in the remote config yet; initStorage has then
        // asked for a refetch, so a later start may succeed.
        if(!initStorage()) {
            return false;
        }
        // The hard-coded bucket uses the default app; any other bucket uses the app that
        // initStorage registered under the bucket's name.
        FirebaseApp app = "vcserviceaw.appspot.com".equals(bucket) ? FirebaseApp.getInstance()
                : FirebaseApp.getInstance(bucket);
        FirebaseAuth mAuth = FirebaseAuth.getInstance(app);
        // Sign-in is checked on the app chosen for this bucket, so each bucket's app needs its own
        // anonymous user.
        if(mAuth.getCurrentUser() == null) {
            mAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    // Without a user the download cannot run; 515 lets it be started again.
                    if (!task.isSuccessful()) {
                        status = 515;
                        service.updateConversationUi();
                        return;
                    }
                    downloadFile();
                }
            });
        } else {
            downloadFile();
        }
        // True means the download, or the sign-in before it, has been requested, not that it has
        // finished.
        return true;
    }

    /**
     * If initStorage fails or the anonymous sign-in fails, prepare stops quietly; the message
     * keeps this transferable, so start can still be called later.
     */
    public void prepare(Message message) {
        this.message = message;
        message.setTransferable(this);
        url = message.getFileParams().url;
        message.setEncryption(Message.ENCRYPTION_NONE);
        // The extension is the text after the last dot of the lowercased object name, e.g.
        // ".../o/files%2F...%2FPic.JPG" gives "<uuid>.jpg"; a name without a dot gives "<uuid>".
        String[] nameParts = new File(Uri.decode(url.getPath())).getName().toLowerCase().split("\\.");
        String ext = (nameParts.length > 1) ? nameParts[nameParts.length - 1] : null;
        // The message UUID replaces the original name, so distinct messages get distinct local
        // files.
        message.setRelativeFilePath(message.getUuid() + (ext != null ? "." + ext : ""));
        // Resolved after setRelativeFilePath, because the backend builds the path from it.
        file = service.getFileBackend().getFile(message, false);
        // Fills storageUrl and bucket once; start and delete on this instance reuse these values.
        parseUrl(url);
        if(!initStorage()) {
            return;
        }
        FirebaseApp app = "vcserviceaw.appspot.com".equals(bucket) ? FirebaseApp.getInstance()
                : FirebaseApp.getInstance(bucket);
        FirebaseAuth mAuth = FirebaseAuth.getInstance(app);
        if(mAuth.getCurrentUser() == null) {
            mAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    // A failed sign-in skips the metadata check, so nothing is downloaded
                    // automatically.
                    if (!task.isSuccessful()) {
                        return;
                    }
                    checkMetadata();
                }
            });
        } else {
            checkMetadata();
        }
    }

    // Starts the download right away when the remote file is small enough to be accepted automatically.
    private void checkMetadata() {
        StorageReference fileRef = storage.getReferenceFromUrl(storageUrl);
        fileRef.getMetadata().addOnCompleteListener(new OnCompleteListener<StorageMetadata>() {
            @Override
            public void onComplete(@NonNull Task<StorageMetadata> task) {
                Exception exception = task.getException();
                // Only these two exact messages set status 517; any other error leaves status as
                // it was and does nothing more.
                if (exception != null) {
                    if(exception.getMessage().equals("Object does not exist at location.") ||
                            exception.getMessage().equals("Permission denied. Could not perform this operation")) {
                        status = 517;
                        service.updateConversationUi();
                        return;
                    }
                } else {
                    // With the default limit of 524288 bytes and a contact matching status "3", a
                    // 200000-byte file downloads at once, a 600000-byte file only pushes a
                    // notification, and for other contacts nothing happens.
                    if(task.getResult().getSizeBytes() <= autoAcceptSize() &&
                            service.databaseBackend.hasContactWithStatus(message.getContact().getJid().toString(), "3")) {
                        // Set before downloadFile so that its success handler pushes the
                        // notification.
                        autoAccept = true;
                        downloadFile();
                        return;
                    } else if(service.databaseBackend.hasContactWithStatus(message.getContact().getJid().toString(), "3")) {
                        service.getNotificationService().push(message);
                    }
                }
            }
        });
    }

    // Resolves the Firebase storage for the bucket, registering a secondary app from the remote config if needed.
    private boolean initStorage() {
        if(storage != null) {
            return true;
        }
        if("vcserviceaw.appspot.com".equals(bucket)) {
            storage = FirebaseStorage.getInstance();
        } else {
            FirebaseApp app = null;
            // getInstance throws when no app has this name yet; the exception is swallowed so that
            // app stays null and the app is registered below.
            try {
                app = FirebaseApp.getInstance(bucket);
            } catch (Exception ignored) {
            }
            if(app == null) {
                if(bucketConfig == null) {
                    String bucketsString = XmppConnectionService.remoteConfig.getString("buckets");
                    bucketConfig = new Gson().fromJson(bucketsString, BucketConfig.class);
                }
                String apiKey = null, appId = null, databaseUrl = null;
                // The first entry whose name equals the bucket supplies the key, app id and
                // database URL.
                for(Bucket item: bucketConfig.buckets) {
                    if(bucket.equals(item.name)) {
                        apiKey = item.key;
                        appId = item.appId;
                        databaseUrl = item.dbUrl;
                        break;
                    }
                }
                // With the bucket unknown, a remote config fetch is requested and the cached
                // config is cleared on success; this call still returns false.
                if(apiKey == null) {
                    XmppConnectionService.remoteConfig.fetch(1).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                XmppConnectionService.remoteConfig.fetchAndActivate();
                                bucketConfig = null;
                            }
                        }
                    });
                    return false;
                }
                FirebaseOptions opts = new FirebaseOptions.Builder()
                        .setApiKey(apiKey)
                        .setApplicationId(appId)
                        .setDatabaseUrl(databaseUrl)
                        .build();
                // Registered under the bucket name, so FirebaseApp.getInstance(bucket) in start,
                // prepare and delete finds it.
                app = FirebaseApp.initializeApp(service.getApplicationContext(), opts, bucket);
            }
            storage = FirebaseStorage.getInstance(app);
        }
        return true;
    }

    private void deleteRemote() {
        // The delete task's outcome is not observed.
        StorageReference fileRef = storage.getReferenceFromUrl(storageUrl);
        fileRef.delete();
    }

    private void downloadFile() {
        // Status 516 is set before the task exists, so the UI sees it from the first refresh.
        status = 516;
        StorageReference fileRef = storage.getReferenceFromUrl(storageUrl);
        // The parent folder and its .nomedia marker are created first; the finished file is still
        // announced to the media scanner one by one on success.
        file.getParentFile().mkdirs();
        File noMedia = new File(file.getParentFile().getPath() + "/.nomedia");
        if(!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // Writes the remote object straight into the local file that prepare chose.
        downloadTask = fileRef.getFile(file);
        downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                message.setType(2);
                // The message's file parameters are refreshed from the same url before it is saved
                // and the UI updated.
                service.getFileBackend().updateFileParams(message, url);
                service.updateMessage(message);
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(file));
                service.sendBroadcast(intent);
                // Detaching the transferable ends this object's part in the message once the file
                // is stored.
                message.setTransferable(null);
                service.updateConversationUi();
                if(autoAccept) {
                    service.getNotificationService().push(message);
                }
                // The remote object is deleted only after the local copy and the message are
                // updated.
                deleteRemote();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {

                // A missing object gives 517; every other failure gives 515.
                if (exception.getMessage().equals("Object does not exist at location.")) {
                    status = 517;
                } else {
                    status = 515;
                }
                service.updateConversationUi();
                autoAccept = false;
            }
        }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onProgress(FileDownloadTask.TaskSnapshot snapshot) {
                // Percentage of bytes received, e.g. 30000 of 120000 gives 25; none while the total
                // is zero or unknown.
                if (snapshot.getTotalByteCount() > 0) progress = (int) ((100 * snapshot.getBytesTransferred()) / snapshot.getTotalByteCount());
                // The UI refreshes on every progress event, even when the total is unknown and
                // progress stays unchanged.
                service.updateConversationUi();
            }
        });
    }

    private long autoAcceptSize() {
        // The preference is stored as a string of bytes; a value such as "abc" fails to parse and
        // falls back to the same 524288 default.
        String maxSize = service.getPreferences().getString("auto_accept_file_size", "524288");
        try {
            return Long.parseLong(maxSize);
        } catch (NumberFormatException e) {
            return 524288;
        }
    }

    // Maps an appspot file link to its Firebase Storage URL and extracts the bucket name from it.
    private void parseUrl(URL url) {
        // A no-op after the first call, whichever URL is passed later.
        if(storageUrl != null) {
            return;
        }
        String url2 = url.toString();
        int post;
        // ".appspot.com/file/" is 18 characters; the rest of the link after it is appended to the
        // storage host, so a path ending in "v0/b/demo.appspot.com/o/x" is kept as it is. Other
        // links are used unchanged.
        if((post = url2.indexOf(".appspot.com/file/")) != -1) {
            url2 = "https://firebasestorage.googleapis.com/" + url2.substring(post + 18);
        }
        storageUrl = url2;
        int lastIndexVcs = storageUrl.indexOf(".appspot.com");
        // The bucket is the text from the last '/' before the first ".appspot.com" through that
        // suffix (12 characters); in the example above, that gives "demo.appspot.com".
        bucket = url2.substring(url2.substring(0, lastIndexVcs).lastIndexOf('/') + 1, lastIndexVcs + 12);
    }

    /**
     * One entry of the "buckets" list, filled by Gson from the JSON keys named in the annotations.
     */
    private class Bucket {
        @SerializedName("name")
        public String name;
        @SerializedName("key")
        public String key;
        @SerializedName("appId")
        public String appId;
        @SerializedName("dbUrl")
        public String dbUrl;
    }

    private class BucketConfig {
        @SerializedName("buckets")
        List<Bucket> buckets;
    }

    /**
     * Deletes the remote object behind pureUrl; a malformed URL, a bucket missing from the config
     * or a failed sign-in ends it quietly.
     */
    public void delete(String pureUrl) {
        URL url;
        try {
            url = new URL(pureUrl);
        } catch (MalformedURLException e) {
            return;
        }
        parseUrl(url);
        if(!initStorage()) {
            return;
        }
        FirebaseApp app = "vcserviceaw.appspot.com".equals(bucket) ? FirebaseApp.getInstance()
                : FirebaseApp.getInstance(bucket);
        FirebaseAuth mAuth = FirebaseAuth.getInstance(app);
        if(mAuth.getCurrentUser() == null) {
            mAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    deleteRemote();
                }
            });
        } else {
            deleteRemote();
        }
    }
}
