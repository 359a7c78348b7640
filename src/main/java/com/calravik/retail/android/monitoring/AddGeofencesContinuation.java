/*
 * Continuation that runs after the Play Services availability check. When the check succeeded, it
 * adds the prepared geofences with the monitor's PendingIntent and returns that task. When the
 * check failed, it logs a warning and returns an already completed task, so the chain still
 * finishes and its callback runs.
 */
package com.calravik.retail.android.monitoring;

import android.app.PendingIntent;

import androidx.annotation.NonNull;

import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.util.PlotLog;

public class AddGeofencesContinuation implements Continuation<Void, Task<Void>> {
    public final GoogleGeofenceMonitor.GeofencingClientHolder holder;
    public final GeofencingRequest request;
    public final PendingIntent intent;

    public AddGeofencesContinuation(GoogleGeofenceMonitor.GeofencingClientHolder holder, GeofencingRequest request, PendingIntent intent) {
        this.holder = holder;
        this.request = request;
        this.intent = intent;
    }

    @Override
    public Task<Void> then(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            return this.holder.geofencingClient.addGeofences(this.request, this.intent);
        } else {
            PlotLog.logWarning(this.holder.context, "BasicGoogleMonitoringService", "addGeofences unavailable: %s", task.getException());

            // A successful task holding null, so a failed availability check never surfaces as a
            // task failure downstream.
            return Tasks.forResult(null);
        }
    }
}
