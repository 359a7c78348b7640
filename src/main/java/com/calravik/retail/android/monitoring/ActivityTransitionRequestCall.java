/*
 * Task action that registers a prepared ActivityTransitionRequest on the recognition client that
 * the task runner passes in, delivering updates to the service's shared PendingIntent.
 */
package com.calravik.retail.android.monitoring;

import android.app.PendingIntent;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.calravik.retail.android.internal.util.TaskAction;

public class ActivityTransitionRequestCall implements TaskAction {
    public final ActivityTransitionRequest request;
    public final ActivityDetectionService service;

    public ActivityTransitionRequestCall(ActivityDetectionService service, ActivityTransitionRequest request) {
        this.service = service;
        this.request = request;
    }

    @Override
    public Object requestUpdates(Object client) {
        // Taken from the service so that onExit's removal matches this registration.
        PendingIntent intent = ActivityDetectionService.getActivityPendingIntent(this.service);

        return ((ActivityRecognitionClient) client).requestActivityTransitionUpdates(this.request, intent);
    }
}
