package database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;

import xmpp.AvatarKey;
import xmpp.Conversation;
import xmpp.DownloadableFile;
import xmpp.Message;

/** Files of messages and profile pictures under the app's files folder, and avatar bitmaps with a memory cache. */
public class FileBackend {
    private final Context context;
    private final LruCache<String, Bitmap> cache;

    public FileBackend(Context context, LruCache<String, Bitmap> cache) {
        this.context = context;
        this.cache = cache;
    }

    /** The message's file: its relative path, else one named by its uuid under its account. */
    public DownloadableFile getFile(Message message, boolean decrypted) {
        String path = message.getRelativeFilePath();
        return new DownloadableFile(context.getFilesDir() + "/" + (path != null ? path
                : "files/" + message.getConversation().getAccount().getJid().toBareJid() + "/" + message.getUuid()));
    }

    /** The profile picture file of the chat. */
    public DownloadableFile getFile(Conversation conversation, boolean decrypted) {
        return new DownloadableFile(context.getFilesDir() + "/pictures/" + conversation.getChat().getUuid());
    }

    /** Records where the message's file was fetched from and where it now lies. */
    public void updateFileParams(Message message, URL url) {
        message.getFileParams().url = url;
        message.setRelativeFilePath(getFile(message, false).getAbsolutePath().substring(context.getFilesDir().getAbsolutePath().length() + 1));
    }

    public Uri getAvatarUri(AvatarKey key) {
        return Uri.fromFile(new File(context.getFilesDir(), "avatars/" + key.hash));
    }

    /** The image scaled to cover height x width, cut to that size around its centre; null when it can't be read. */
    public Bitmap cropCenter(Uri uri, int height, int width) {
        Bitmap source = BitmapFactory.decodeFile(uri.getPath());
        if (source == null || height <= 0 || width <= 0) {
            return null;
        }
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(width, Math.round(scale * source.getWidth())),
                Math.max(height, Math.round(scale * source.getHeight())), true);
        return Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2, (scaled.getHeight() - height) / 2, width, height);
    }

    /** The avatar at size x size: from the memory cache only, or else read from its file and cached. */
    public Bitmap loadBitmap(AvatarKey key, int size, boolean cacheOnly) throws FileNotFoundException {
        String cacheKey = key.hash + "_" + size;
        Bitmap bitmap = cache.get(cacheKey);
        if (bitmap != null || cacheOnly) {
            return bitmap;
        }
        Uri uri = getAvatarUri(key);
        if (!new File(uri.getPath()).exists()) {
            throw new FileNotFoundException(uri.getPath());
        }
        bitmap = cropCenter(uri, size, size);
        if (bitmap != null) {
            cache.put(cacheKey, bitmap);
        }
        return bitmap;
    }
}
