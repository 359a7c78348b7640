/*
 * Play Services side of geofence monitoring: builds Geofence objects from notifications and
 * loaded-area circles, sends them to the GeofencingClient, and turns geofence broadcasts into
 * matches. submitTask and removeRegions each first run an availability check on a fresh client and
 * then chain a continuation: RemoveGeofencesContinuation clears every fence tied to the
 * PendingIntent, while AddGeofencesContinuation adds the given list. Both finish through the task
 * runner with the caller's callback. onIntent filters the two loaded-area ids out of triggered
 * fences and hands the remaining ids, together with the stored geofence notifications, to the
 * listener set from the dispatcher.
 */
package com.calravik.retail.android.monitoring;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.geofence2.GeofenceMatchService;
import com.calravik.retail.android.model.Location2;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;

import java.util.HashSet;
import java.util.List;

public class GoogleGeofenceMonitor extends AbstractGeofenceMonitoringService {
    public final Context context;
    public GoogleTaskRunner taskRunner;
    /**
     * Source of the geofence-type notifications that onIntent reads and then deletes.
     */
    public NotificationStore eventTracker;


    public GoogleGeofenceMonitor(Context context, LogSource settings, GoogleTaskRunner taskRunner, PermissionProvider permissions, NotificationStore eventTracker) {
        super(context, settings, permissions, "plot.GeofenceIntentHandler.geofenceTrigger");
        this.context = context;
        this.taskRunner = taskRunner;
        this.eventTracker = eventTracker;
    }

    @Override
    public Option<Geofence> createRegionHolder(Notification2 notification, int filter) {
        Option<Integer> radius = notification.matchRange;
        Option<Location2> location = notification.location;

        if (!radius.isEmpty() && !location.isEmpty()) {
            @SuppressWarnings("ConstantConditions")
            int radiusInt = radius.get().intValue();

            if (radiusInt <= 0) {
                PlotLog.logWarning(this.context, "BasicGoogleMonitoringService", "Invalid radius (%d meter) for geofence. Id: %s", radiusInt, notification.getId());

                return EmptyOption.empty();
            } else {
                Geofence geofence = new Geofence.Builder()
                        .setRequestId(notification.getId())
                        .setCircularRegion(location.get().latitude, location.get().longitude, radiusInt)

                        .setExpirationDuration(-1)
                        .setTransitionTypes(filter)

                        //Finally build the geofence
                        .build();

                return new SomeOption<>(geofence);
            }
        } else {
            // Without a match range and a location the notification cannot be used as a geofence.
            return EmptyOption.empty();
        }
    }

    @Override
    public Object createTrigger(Location2 location, int radius, boolean nucleus) {
        String name = nucleus ? "loaded_area_big" : "loaded_area_small";

        return new Geofence.Builder()
                .setRequestId(name)
                .setCircularRegion(location.latitude, location.longitude, radius)
                .setExpirationDuration(-1)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    @Override
    public void submitTask(final ValueCallback logger) {
        GoogleGeofenceMonitor.GeofencingClientHolder holder = new GoogleGeofenceMonitor.GeofencingClientHolder(this.context, LocationServices.getGeofencingClient(this.context));
        PendingIntent intent = this.getPendingIntent();

        // RemoveGeofencesContinuation removes all fences registered with this PendingIntent, but
        // only after the availability check has passed.
        Task cleared = GoogleApiAvailability.getInstance().checkApiAvailability(holder.geofencingClient).continueWithTask(new RemoveGeofencesContinuation(holder, intent));

        // Run the task
        this.taskRunner.runTaskCompletion(cleared, logger);
    }

    @Override
    public void removeRegions(List geofences, final ValueCallback logger) {
        // An empty list completes the callback at once with a finished task, without calling Play
        // Services.
        if (geofences.isEmpty()) {
            logger.accept(Tasks.forResult(null));
        } else {
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .addGeofences(geofences)
                    .setInitialTrigger(0)
                    .build();

            GoogleGeofenceMonitor.GeofencingClientHolder holder = new GoogleGeofenceMonitor.GeofencingClientHolder(this.context, LocationServices.getGeofencingClient(this.context));
            PendingIntent intent = this.getPendingIntent();

            Task cleared = GoogleApiAvailability.getInstance().checkApiAvailability(holder.geofencingClient).continueWithTask(new AddGeofencesContinuation(holder, request, intent));

            // Run the task
            this.taskRunner.runTaskCompletion(cleared, logger);
        }
    }

    @Override
    public void onIntent(final Intent intent, final CallCompletion logger) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        // Error events are only logged; the listener is not called and no notifications are read.
        if (event.hasError()) {
            String message;
            switch (event.getErrorCode()) {
                case 1000:

                    message = "Geofence is not available.";
                    break;

                case 1001:

                    message = "Monitoring too many geofences with google play services.";
                    break;

                case 1002:

                    message = "Too many pending intents for geofencing service.";
                    break;

                default:

                    message = "Unknown google play services geofencing error.";
                    break;
            }

            PlotLog.logWarning(this.context, "BasicGoogleMonitoringService", "%s", message);

        } else {
            int triggerType = event.getGeofenceTransition();
            // Only enter and exit are handled; any other transition falls through the switch and
            // is ignored.
            switch (triggerType) {

                case Geofence.GEOFENCE_TRANSITION_EXIT:
                case Geofence.GEOFENCE_TRANSITION_ENTER: {
                    List<Geofence> triggerList = event.getTriggeringGeofences();
                    HashSet<String> identifiers = new HashSet<>();

                    for (Geofence trigger : triggerList) {
                        String id = trigger.getRequestId();

                        // Leaves out the two loaded-area fences from createTrigger; if only they
                        // fired, the listener is still called, with an empty set.
                        if (!"loaded_area_small".equals(id) && !"loaded_area_big".equals(id)) {
                            identifiers.add(id);
                        }

                    }

                    // Get the context triggers that have a monitored geofence trigger
                    // associated with it since we now know that it was triggered.
                    Option<PlotContext> currentNotifications = this.eventTracker.getNotificationsByType(TriggerType2.TRIGGER_GEOFENCE, GoogleGeofenceMonitor.class);
                    // The finally block deletes the notifications even when the listener throws.
                    try {
                        ((GeofenceMatchService) this.listener).onMonitoredGeofence(identifiers, logger, currentNotifications);
                    } finally {
                        // Don't leak these
                        this.eventTracker.deleteNotifications(currentNotifications);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Pairs a client with the context its continuations log against; the constructor checks the
     * client with PlotUtils.checkNotNull.
     */
    public class GeofencingClientHolder {
        public final Context context;
        public final GeofencingClient geofencingClient;

        public GeofencingClientHolder(Context context, GeofencingClient geofencingClient) {
            PlotUtils.checkNotNull(geofencingClient);

            this.context = context;
            this.geofencingClient = geofencingClient;
        }
    }
}
