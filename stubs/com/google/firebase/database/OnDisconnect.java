package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

/** Stand-in for the Realtime Database OnDisconnect: writes kept until FirebaseDatabase.goOffline. */
public class OnDisconnect {
    private final Repo repo;
    private final List<String> path;

    OnDisconnect(Repo repo, List<String> path) {
        this.repo = repo;
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        repo.onDisconnect(path, value);
        // Completes at once here; Firebase's task waits for the server.
        return Tasks.forResult(null);
    }

    public Task<Void> cancel() {
        repo.cancelOnDisconnect(path);
        return Tasks.forResult(null);
    }
}
