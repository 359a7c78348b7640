/*
 * Continuation that runs after the Play Services availability check. When the check succeeded, it
 * removes every geofence registered with the given PendingIntent. When it failed, it logs a
 * warning and returns an already completed task, so the caller's callback still runs.
 */
package com.calravik.retail.android.monitoring;

import android.app.PendingIntent;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.util.PlotLog;

public class RemoveGeofencesContinuation implements Continuation<Void, Task<Void>> {
    public final GoogleGeofenceMonitor.GeofencingClientHolder holder;
    public final PendingIntent intent;

    public RemoveGeofencesContinuation(GoogleGeofenceMonitor.GeofencingClientHolder holder, PendingIntent intent) {
        this.holder = holder;
        this.intent = intent;
    }

    @Override
    public Task<Void> then(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            return this.holder.geofencingClient.removeGeofences(this.intent);
        } else {
            PlotLog.logWarning(this.holder.context, "BasicGoogleMonitoringService", "removeGeofences unavailable: %s", task.getException());

            // A successful task with a null result, so the failed check ends the chain normally
            // rather than as an error.
            return Tasks.forResult(null);
        }
    }
}
