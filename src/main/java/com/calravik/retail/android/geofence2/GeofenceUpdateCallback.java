/*
 * Listener for the end of a data update. It records the outcome in the retry switch and status
 * text, runs geofence matching and, on success, registers SLC and starts region monitoring.
 * Exceptions from any of these are logged and the match run is still finished. The finally block
 * completes the performDataUpdate trace step and calls deleteNotifications with the context
 * whatever happened.
 */
package com.calravik.retail.android.geofence2;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.context.ResultListenerHolder;
import com.calravik.retail.android.internal.util.PlotLog;

public class GeofenceUpdateCallback implements ResultListenerHolder.Listener {
    public final GeofenceMatchService service;
    public final Option taskHandle;
    public final CallCompletion trace;
    public final EventHandler callbackArgs;

    public GeofenceUpdateCallback(GeofenceMatchService service, Option taskHandle, CallCompletion trace, EventHandler callbackArgs) {
        this.service = service;
        this.taskHandle = taskHandle;
        this.trace = trace;
        this.callbackArgs = callbackArgs;
    }

    @Override
    public void onResult(boolean success, Option<PlotContext> plotContext) {
        try {
            try {
                // A failed update schedules a retry of the data update, a successful one cancels
                // it. This is set before matching.
                service.clearHandler.setEnabled(!success);
                GeofenceMatchService.matchGeofences(service, taskHandle, trace, plotContext);

                // On success, registerSlc and startMonitoring run after matching. If either
                // throws, the rest is skipped but finishMatchRun still runs.
                if (success) {
                    // The status is set before registerSlc, so it reads OK even if that
                    // registration throws.
                    service.status.status = "OK";
                    service.registerSlc(trace, plotContext);
                    service.regionMatchHandler.startMonitoring(trace, plotContext);
                } else {
                    service.status.status = "DATA_UPDATE_FAILED";
                }
            } catch (Exception e) {
                PlotLog.logError(service.context, "GeofenceMatchService", "Error during update and checking for matches", e);
            }

            // Runs after success, after failure and after a logged exception alike.
            service.finishMatchRun(true, callbackArgs, trace);
        } finally {
            trace.onComplete("GeofenceMatchService_performDataUpdate");
            service.wakeLockHandler.deleteNotifications(plotContext);
        }
    }
}
