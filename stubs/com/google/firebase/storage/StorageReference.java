package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Properties;
import java.util.UUID;

/**
 * Stand-in for Firebase Storage's reference (see FirebaseStorage). An object's content type, cache
 * control and download token sit beside it in "<root>/.meta/<bucket>/<path>".
 */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String bucket;
    private final String path;

    StorageReference(FirebaseStorage storage, String bucket, String path) {
        this.storage = storage;
        this.bucket = bucket;
        this.path = path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, bucket, path + "/" + pathString);
    }

    public UploadTask putFile(Uri uri) {
        return putFile(uri, new StorageMetadata());
    }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        UploadTask task = new UploadTask();
        boolean isFile = uri.getScheme() == null || "file".equals(uri.getScheme());
        task.copy(() -> {
            signedIn();
            return isFile ? new FileInputStream(uri.getPath())
                    : storage.app.getApplicationContext().getContentResolver().openInputStream(uri);
        }, isFile ? new File(uri.getPath()).length() : -1, file(), () -> {
            Properties p = new Properties();
            p.setProperty("contentType", metadata.contentType != null ? metadata.contentType
                    : String.valueOf(URLConnection.guessContentTypeFromName(path)));
            if (metadata.cacheControl != null) p.setProperty("cacheControl", metadata.cacheControl);
            p.setProperty("token", UUID.randomUUID().toString());
            File meta = metaFile();
            meta.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(meta)) {
                p.store(out, null);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return task;
    }

    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        task.copy(() -> new FileInputStream(existing()), file().length(), destination, null);
        return task;
    }

    public Task<StorageMetadata> getMetadata() {
        return Tasks.call(StorageTask.EXECUTOR, () -> {
            StorageMetadata m = new StorageMetadata();
            m.sizeBytes = existing().length();
            // Only size and content type are filled, so a cacheControl stored at upload is not
            // read back, while Firebase returns it with the object's other metadata.
            m.contentType = meta().getProperty("contentType");
            return m;
        });
    }

    /** https://firebasestorage.googleapis.com/v0/b/<bucket>/o/<path, "/" as %2F>?alt=media&token=<token> */
    public Task<Uri> getDownloadUrl() {
        return Tasks.call(StorageTask.EXECUTOR, () -> {
            existing();
            return Uri.parse("https://firebasestorage.googleapis.com/v0/b/" + bucket + "/o/" + Uri.encode(path)
                    + "?alt=media&token=" + meta().getProperty("token"));
        });
    }

    public Task<Void> delete() {
        return Tasks.call(StorageTask.EXECUTOR, () -> {
            existing().delete();
            metaFile().delete();
            return null;
        });
    }

    private File file() {
        return new File(storage.root(), bucket + "/" + path);
    }

    private File metaFile() {
        return new File(storage.root(), ".meta/" + bucket + "/" + path);
    }

    private void signedIn() throws Exception {
        if (FirebaseAuth.getInstance(storage.app).getCurrentUser() == null) {
            throw new Exception("Permission denied. Could not perform this operation");
        }
    }

    private File existing() throws Exception {
        signedIn();
        File f = file();
        if (path.isEmpty() || !f.isFile()) {
            throw new Exception("Object does not exist at location.");
        }
        return f;
    }

    private Properties meta() throws java.io.IOException {
        Properties p = new Properties();
        File f = metaFile();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }
}
