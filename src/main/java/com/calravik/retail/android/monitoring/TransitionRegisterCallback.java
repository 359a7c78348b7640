/*
 * Receives the task from an activity-transition registration, closes the timing marker that
 * onEnter opened, and logs success or the failure reason against the service's context and the
 * given notifications option.
 */
package com.calravik.retail.android.monitoring;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;

public class TransitionRegisterCallback implements ValueCallback {
    public final ActivityDetectionService service;
    public final CallCompletion logger;
    /**
     * Passed through to the debug log only.
     */
    public final Option callback;

    public TransitionRegisterCallback(ActivityDetectionService service, CallCompletion logger, Option callback) {
        this.service = service;
        this.logger = logger;
        this.callback = callback;
    }

    @Override
    public void accept(Object o) {
        Task task = (Task)o;
        // Closes the marker opened before registration whether the task succeeded or failed; the
        // key must match the onStart call.
        logger.onComplete("BasicActivityDetectionService_registerForTransitionUpdates");
        // Logs the exception message, or "Unknown" when the failed task carries no exception.
        if (task.isSuccessful()) {
            PlotLog.logDebug(this.service.context, this.callback, "BasicActivityDetectionService", "Successfully registered for transition updates");
        } else {
            PlotLog.logDebug(this.service.context, this.callback, "BasicActivityDetectionService", "Failed registering for transition updates with reason: %s", task.getException() != null ? task.getException().getMessage() : "Unknown");
        }
    }
}
