/*
 * Registers with Play Services activity recognition for the enter and exit transitions listed in
 * settings, and turns the broadcasts that come back into transition matches. onEnter checks the
 * feature flag and the permission, builds an ActivityTransitionRequest from the configured names,
 * and hands it to the task runner through ActivityTransitionRequestCall, with
 * TransitionRegisterCallback receiving the result. onExit removes the updates through the same
 * PendingIntent. handle takes the first transition event from an incoming intent, names it with
 * transitionName, and passes the notifications stored under that name to the Marker saved by
 * onRequest. The registered flag carries state between onEnter calls, and the cached
 * activityIntent lets registration and removal target the same broadcast.
 */
package com.calravik.retail.android.monitoring;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.geofence2.GeofenceMatchService;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.executor.Marker;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.TaskAction;
import com.calravik.retail.android.internal.util.ValueCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Registers for ACTIVITY_TRANSITION and propagates the callbacks for matching.
 */
public class ActivityDetectionService implements EventHandler, IntentHandler {
    public final Context context;

    public final GoogleTaskRunner taskRunner;

    public final NotificationStore eventRouter;

    /**
     * Created once in the constructor and passed to the task runner for both registration and
     * removal.
     */
    public ActivityRecognitionClient activityClient;
    public final LogSource settings;
    /**
     * Built lazily by getActivityPendingIntent and then reused, so the PendingIntent used for
     * removal matches the one used for registration.
     */
    public Intent activityIntent;
    /**
     * Set by onRequest and cast to GeofenceMatchService in handle; while it is null, handle still
     * looks up and deletes notifications but passes nothing on.
     */
    public Marker marker;
    public final PermissionProvider permissions;

    /**
     * True once onEnter has run with the permission held; it is cleared only when the feature flag
     * is off.
     */
    public boolean registered = false;


    public ActivityDetectionService(Context context, LogSource settings, NotificationStore eventRouter, GoogleTaskRunner taskRunner, PermissionProvider permissions) {
        this.context = context;
        this.settings = settings;
        this.eventRouter = eventRouter;
        this.taskRunner = taskRunner;
        this.activityClient = new ActivityRecognitionClient(context);

        this.permissions = permissions;
    }

    @Override
    public Collection<String> getTags() {
        // Same string as the action set on the intent in getActivityPendingIntent.
        return Collections.singleton("INTENT_ACTIVITY_DETECTION");
    }

    @Override
    public void onEnter(CallCompletion logger, Option<PlotContext> callback) {
        //If we haven't updated the registrations for transition service
        if (!registered && (Boolean) ((SettingsStore) settings).getBooleanSetting("PLOT_ENABLED_TRANSITION_RECOGNITION").orElse(Boolean.FALSE)) {
            // Without the permission nothing is requested, and registered stays false so the next
            // onEnter tries again.
            if (!((PermissionProvider) permissions).hasActivityRecognitionPermission()) {
                PlotLog.logDebug(context, callback, "BasicActivityDetectionService", "Cannot register for activity detection: no permission granted");
            } else {
                List<ActivityTransition> myActivities = new ArrayList<>();

                // Each of these five types is checked for both an ENTER and an EXIT name, so the
                // settings can ask for up to ten transitions; for example ["ENTER-WALKING",
                // "EXIT-STILL"] yields two ActivityTransitions.
                int[] activities = new int[] {
                        DetectedActivity.IN_VEHICLE,
                        DetectedActivity.ON_BICYCLE,
                        DetectedActivity.STILL,
                        DetectedActivity.WALKING,
                        DetectedActivity.RUNNING
                };

                // When this setting is absent, myActivities stays empty and no request is sent.
                Option<List<String>> active = ((SettingsStore) settings).getTransitionRecognitionActivities();

                List<String> addedTransitions = new ArrayList<>();

                if (active.isPresent()) {
                    for (int activity : activities) {
                        String enter = transitionName(ActivityTransition.ACTIVITY_TRANSITION_ENTER, activity);
                        if (active.get().contains(enter)) {
                            addedTransitions.add(enter);
                            myActivities.add(new ActivityTransition.Builder().setActivityType(activity).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
                        }

                        String exit = transitionName(ActivityTransition.ACTIVITY_TRANSITION_EXIT, activity);
                        if (active.get().contains(exit)) {
                            addedTransitions.add(exit);
                            myActivities.add(new ActivityTransition.Builder().setActivityType(activity).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
                        }
                    }

                    PlotLog.logDebug(context, callback, "BasicActivityDetectionService", "Adding transition to activity detection: %s", PlotUtils.collectionToString(addedTransitions));
                }

                // The onStart marker opened here is closed by TransitionRegisterCallback under the
                // same key, so these two strings must stay identical.
                if (!myActivities.isEmpty()) {
                    ActivityTransitionRequest transitionRequest = new ActivityTransitionRequest(myActivities);

                    logger.onStart("BasicActivityDetectionService_registerForTransitionUpdates");
                    // ActivityTransitionRequestCall issues the request against the client, and
                    // TransitionRegisterCallback receives the resulting task.
                    this.taskRunner.runTask(this.activityClient, new ActivityTransitionRequestCall(this, transitionRequest), new TransitionRegisterCallback(this, logger, callback));
                }
            }

            // Set once permission is held, even when the list was empty, so only a missing permission
            // is retried on the next onEnter.
            this.registered = ((PermissionProvider) permissions).hasActivityRecognitionPermission();
        }

        // Runs on every onEnter while the flag is off, and does so after the block above, so
        // turning the feature off removes the updates and clears registered; turning it on again
        // re-registers on the next onEnter.
        if (!(Boolean) ((SettingsStore) settings).getBooleanSetting("PLOT_ENABLED_TRANSITION_RECOGNITION").orElse(Boolean.FALSE)) {
            this.onExit(logger, callback);
            this.registered = false;
        }
    }

    @Override
    public void onExit(final CallCompletion logger, final Option<PlotContext> callback) {
        // Returns before onStart, so no deregistration marker is opened without the permission.
        if (!((PermissionProvider) permissions).hasActivityRecognitionPermission()) {
            return;
        }

        logger.onStart("BasicActivityDetectionService_deregisterActivityDetectionService");

        // Closes the deregistration marker whether removal succeeded or failed; a failure is only
        // logged.
        final ValueCallback unregisterLogger = o -> {
            Task task = (Task) o;
            if (!task.isSuccessful()) {
                PlotLog.logDebug(context, callback, "BasicActivityDetectionService", "Failed unregistering for transition updates with reason: %s", task.getException() != null ? task.getException().getMessage() : "Unknown");
            }

            logger.onComplete("BasicActivityDetectionService_deregisterActivityDetectionService");
        };


        // Removal uses getActivityPendingIntent so it targets the same broadcast that the
        // registration used.
        this.taskRunner.runTask(this.activityClient, (TaskAction) client -> ((ActivityRecognitionClient) client).removeActivityTransitionUpdates(getActivityPendingIntent(ActivityDetectionService.this)), unregisterLogger);
    }

    @Override
    public void onRequest(Marker trigger) {
        this.marker = trigger;
    }

    @Override
    public void handle(Intent triggerIntent, CallCompletion logger) {
        final Option<ActivityTransitionEvent> activityTransition;

        // Every path that finds no result, or an empty result, leaves activityTransition empty,
        // and handle then does nothing.
        if (ActivityTransitionResult.hasResult(triggerIntent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(triggerIntent);
            if (result != null) {
                if (!result.getTransitionEvents().isEmpty()) {
                    // Only the first event in the result is used; any later events in the same
                    // broadcast are ignored.
                    activityTransition = new SomeOption<>(result.getTransitionEvents().get(0));
                } else {
                    activityTransition = EmptyOption.empty();
                }
            } else {
                activityTransition = EmptyOption.empty();
            }

        } else {
            activityTransition = EmptyOption.empty();
        }

        if (activityTransition.isPresent()) {
            // Built with the same transitionName as onEnter, so the name matches the strings in
            // the settings list and in the stored notifications.
            String transition = transitionName(activityTransition.get().getTransitionType(), activityTransition.get().getActivityType());

            Option<PlotContext> currentNotifications = this.eventRouter.getNotifications(TriggerType2.TRIGGER_TRANSITION, transition, ActivityDetectionService.class);

            PlotLog.logDebug(this.context, currentNotifications, "BasicActivityDetectionService", "Triggered activity transition: %s", transition);

            if (marker != null) {
                ((GeofenceMatchService) this.marker).onTransition(logger, currentNotifications);
            }
            // Runs whether or not a marker is set, so the looked-up notifications never outlive
            // this call.
            this.eventRouter.deleteNotifications(currentNotifications);
        }
    }

    /**
     * Maps a transition and an activity to a name such as (ACTIVITY_TRANSITION_ENTER, WALKING) →
     * "ENTER-WALKING"; any unlisted value becomes "EMPTY", so EXIT with an unknown activity gives
     * "EXIT-EMPTY".
     */
    public final String transitionName(int transition, int activity) {
        StringBuilder stringBuilder = new StringBuilder();

        switch (transition) {
            case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
                stringBuilder.append("ENTER");
                break;
            case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
                stringBuilder.append("EXIT");
                break;
            default:
                stringBuilder.append("EMPTY");
                break;
        }

        stringBuilder.append("-");

        switch (activity) {
            case DetectedActivity.IN_VEHICLE:
                stringBuilder.append("VEHICLE");
                break;
            case DetectedActivity.ON_BICYCLE:
                stringBuilder.append("BICYCLE");
                break;
            case DetectedActivity.RUNNING:
                stringBuilder.append("RUNNING");
                break;
            case DetectedActivity.WALKING:
                stringBuilder.append("WALKING");
                break;
            case DetectedActivity.STILL:
                stringBuilder.append("STILL");
                break;
            default:
                stringBuilder.append("EMPTY");
                break;
        }

        return stringBuilder.toString();
    }

    /**
     * Request code 0 and FLAG_UPDATE_CURRENT make repeated calls return a PendingIntent for the
     * same broadcast rather than a new one.
     */
    public static PendingIntent getActivityPendingIntent(ActivityDetectionService service) {
        if (service.activityIntent == null) {
            service.activityIntent = new Intent(service.context, PlotBroadcastHandler.class);
            service.activityIntent.setAction("INTENT_ACTIVITY_DETECTION");
        }
        return PendingIntent.getBroadcast(service.context, 0, service.activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
