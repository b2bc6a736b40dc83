/*
 * Receives the completion of a roster write made by RosterSyncTask and logs a warning naming the
 * contact's localpart when the write failed; a successful write produces no output.
 */
package eu.pelnemex.conversations.services;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class RosterWriteCompleteListener implements OnCompleteListener<Void> {

    final RosterSyncTask syncTask;

    RosterWriteCompleteListener(RosterSyncTask syncTask) {
        this.syncTask = syncTask;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        String fromNumber = this.syncTask.contact.getJid().getLocalpart();
        String name = this.syncTask.contact.getDisplayName();
        String color = this.syncTask.contact.getColor();
        String pictureUrl = this.syncTask.pictureUrl;
        String appVer = this.syncTask.contact.getAppVersion();
        // A failure is only logged; nothing retries the write or tells the caller.
        if (task.getException() != null) {
            Log.w("RosterSyncTask", "roster write for " + fromNumber + " failed: " + task.getException().getMessage());
        }
    }
}
