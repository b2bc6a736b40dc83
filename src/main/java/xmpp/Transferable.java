package xmpp;

/** A file transfer attached to a message or chat. Status codes: 515 offered, 516 downloading, 517 deleted, 519 uploading. */
public interface Transferable {
    boolean start();

    int getStatus();

    int getProgress();

    long getFileSize();

    void cancel();
}
