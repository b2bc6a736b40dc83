package xmpp;

import java.io.File;

/** A file of a message, on local storage. */
public class DownloadableFile extends File {
    public DownloadableFile(String path) {
        super(path);
    }
}
