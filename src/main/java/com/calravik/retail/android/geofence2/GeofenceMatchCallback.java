/*
 * Listener that, once a result arrives, runs geofence matching, logs any exception from it and
 * then finishes the match run. The success flag is never read. The finally block completes the
 * performDataUpdate trace step and calls deleteNotifications with the context, even if
 * finishMatchRun throws.
 */
package com.calravik.retail.android.geofence2;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.context.ResultListenerHolder;
import com.calravik.retail.android.internal.util.PlotLog;

public class GeofenceMatchCallback implements ResultListenerHolder.Listener {
    public final GeofenceMatchService service;
    public final Option taskHandle;
    public final CallCompletion trace;
    public final EventHandler callbackArgs;

    public GeofenceMatchCallback(GeofenceMatchService service, Option taskHandle, CallCompletion trace, EventHandler callbackArgs) {
        this.service = service;
        this.taskHandle = taskHandle;
        this.trace = trace;
        this.callbackArgs = callbackArgs;
    }

    @Override
    public void onResult(boolean success, Option<PlotContext> plotContext) {
        try {
            try {
                GeofenceMatchService.matchGeofences(service, taskHandle, trace, plotContext);
            } catch (Exception e) {
                PlotLog.logError(service.context, "GeofenceMatchService", "Error during checking for matches", e);
            }

            // Reached whether matching returned normally or threw and was logged.
            service.finishMatchRun(true, callbackArgs, trace);
        } finally {
            trace.onComplete("GeofenceMatchService_performDataUpdate");
            service.wakeLockHandler.deleteNotifications(plotContext);
        }
    }
}
