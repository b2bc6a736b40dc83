/*
 * Failures reach failure listeners as the plain exception thrown during the copy, cancels and
 * missing objects included, while Firebase reports them as a StorageException with an error code.
 */
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Firebase Storage's StorageTask: a byte copy on a background thread, with progress
 * and cancel. Progress listeners run on the main looper, like the Task listeners; nothing here
 * pauses a task, so paused listeners are never called.
 */
public abstract class StorageTask<T extends StorageTask.SnapshotBase> extends Task<T> {
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final TaskCompletionSource<T> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super T>> progressListeners = new CopyOnWriteArrayList<>();
    private boolean canceled, finished;
    private T snapshot = snapshot(0, -1);

    public static class SnapshotBase {
        private final long bytesTransferred;
        private final long totalByteCount;

        SnapshotBase(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        /** -1 while unknown. */
        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    abstract T snapshot(long bytesTransferred, long totalByteCount);

    /** Copies in to out (total bytes, or -1), then runs done; any exception fails the task. */
    void copy(Callable<InputStream> in, long total, File out, Runnable done) {
        EXECUTOR.execute(() -> {
            long count = 0;
            boolean opened = false;
            try (InputStream input = in.call()) {
                out.getParentFile().mkdirs();
                opened = true;
                try (OutputStream output = new FileOutputStream(out)) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = input.read(buffer)) > 0; ) {
                        T s;
                        synchronized (this) {
                            if (canceled) break;
                            s = snapshot = snapshot(count += n, total);
                        }
                        output.write(buffer, 0, n);
                        main(() -> progressListeners.forEach(l -> l.onProgress(s)));
                    }
                }
                synchronized (this) {
                    if (canceled) throw new Exception("The operation was cancelled.");
                    if (done != null) done.run();
                    finished = true;
                }
                source.setResult(snapshot(count, total));
            } catch (Exception e) {
                if (opened) out.delete();
                synchronized (this) {
                    finished = true;
                }
                source.setException(e);
            }
        });
    }

    private static void main(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public StorageTask<T> addOnProgressListener(OnProgressListener<? super T> listener) {
        progressListeners.add(listener);
        return this;
    }

    public StorageTask<T> addOnPausedListener(OnPausedListener<? super T> listener) {
        return this;
    }

    public synchronized boolean cancel() {
        if (finished || canceled) return false;
        canceled = true;
        notifyAll();
        return true;
    }

    @Override
    public synchronized boolean isCanceled() {
        return canceled;
    }

    @Override
    public boolean isComplete() {
        return source.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return source.getTask().isSuccessful();
    }

    @Override
    public Exception getException() {
        return source.getTask().getException();
    }

    @Override
    public T getResult() {
        return source.getTask().getResult();
    }

    @Override
    public <X extends Throwable> T getResult(Class<X> type) throws X {
        return source.getTask().getResult(type);
    }

    @Override
    public StorageTask<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        source.getTask().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
        source.getTask().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        source.getTask().addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(Executor executor, OnFailureListener listener) {
        source.getTask().addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        source.getTask().addOnCompleteListener(listener);
        return this;
    }

    @Override
    public <R> Task<R> continueWithTask(Continuation<T, Task<R>> continuation) {
        return source.getTask().continueWithTask(continuation);
    }
}
