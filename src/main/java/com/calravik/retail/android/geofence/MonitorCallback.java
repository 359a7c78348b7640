/*
 * Final step of a monitoring cycle started in onUpdate. It receives the result of adding
 * geofences, closes the STARTMONITORING job whatever the outcome, and logs a warning if the add
 * failed.
 */
package com.calravik.retail.android.geofence;

import com.huawei.hmf.tasks.Task;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;

import java.util.List;

public class MonitorCallback implements ValueCallback<Task<Void>> {
    public final AbstractGeofenceMonitoringService service;
    public final CallCompletion tracker;
    public final List<?> geofences;

    public MonitorCallback(
        AbstractGeofenceMonitoringService service,
        CallCompletion tracker,
        List<?> geofences
    ) {
        this.service = service;
        this.tracker = tracker;
        this.geofences = geofences;
    }

    @Override
    public void accept(Task<Void> task) {
        // The job is closed before the result is checked, so it ends even when the task failed.
        tracker.onComplete(AbstractGeofenceMonitoringService.STARTMONITORING_JOB_ID);

        if (task.isSuccessful()) {
            geofences.size();
        } else {
            PlotLog.logWarning(
                service.context,
                "AbstractGeofenceMonitoringService",
                "Failed to start monitoring for geofences: %s",
                task.getException()
            );
        }
    }
}
