/*
 * Second step of a monitoring cycle from onUpdate. It receives the result of removing the old
 * geofences and, on success, registers the new list with the HMS geofence service. The add outcome
 * goes to the given callback, normally a MonitorCallback.
 */
package com.calravik.retail.android.geofence;

import android.app.PendingIntent;
import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.location.GeofenceRequest;
import com.huawei.hms.location.LocationServices;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;

import java.util.List;

public class AddGeofencesCallback implements ValueCallback<Task<Void>> {
    public final AbstractGeofenceMonitoringService service;
    public final List geofences;
    public final ValueCallback<Task<Void>> callback;
    public final CallCompletion tracker;

    public AddGeofencesCallback(
        AbstractGeofenceMonitoringService service,
        List geofences,
        ValueCallback<Task<Void>> callback,
        CallCompletion tracker
    ) {
        this.service = service;
        this.geofences = geofences;
        this.callback = callback;
        this.tracker = tracker;
    }

    @Override
    public void accept(Task<Void> task) {
        // If removal fails, nothing is added and the STARTMONITORING job is closed here, because
        // the monitor callback will never run.
        if (task.isSuccessful()) {
            GeofenceClient hmsService = (GeofenceClient) service;
            // An empty list completes with an already-successful task, so the callback still runs
            // and closes the job.
            if (geofences.isEmpty()) {
                callback.accept(Tasks.fromResult(null));
            } else {
                GeofenceRequest request = new GeofenceRequest.Builder()
                    .createGeofenceList(geofences)
                    .setInitConversions(0)
                    .build();
                // Create the geofence client lazily
                if (hmsService.serviceHolder == null) {
                    Context appContext = hmsService.context;
                    // Created once on the GeofenceClient and reused by later cycles.
                    hmsService.serviceHolder = hmsService.new HmsGeofenceService(
                        appContext,
                        LocationServices.getGeofenceService(appContext)
                    );
                }
                GeofenceClient.GeofenceServiceApi client = hmsService.serviceHolder;
                PendingIntent intent = hmsService.getPendingIntent();
                Task<Void> addTask = ((GeofenceClient.HmsGeofenceService) client).service
                    .createGeofenceList(request, intent);
                // The add result reaches callback through the client's geofenceIntentHandler
                // rather than being handled here.
                hmsService.geofenceIntentHandler.await(addTask, callback);
            }
        } else {
            tracker.onComplete(AbstractGeofenceMonitoringService.STARTMONITORING_JOB_ID);
            PlotLog.logWarning(
                service.context,
                "AbstractGeofenceMonitoringService",
                "Failed to remove geofences: %s",
                task.getException()
            );
        }
    }
}
