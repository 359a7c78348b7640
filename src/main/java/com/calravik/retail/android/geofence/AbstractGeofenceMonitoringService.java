/*
 * Keeps the platform geofence set in step with the regions near the device, and turns geofence
 * broadcasts into matched notification ids for the observer. On each location update, onUpdate
 * builds two loaded-area circles around the current position plus one geofence per kept nearby or
 * in-path region. It then passes the work to the subclass's enqueue, which removes the old
 * geofences. AddGeofencesCallback adds the new list, and MonitorCallback closes the job. onStart
 * clears everything and drops the cached PendingIntent, which getPendingIntent recreates on
 * demand. Several methods cast this to GeofenceClient and use its context, config, serviceHolder
 * and geofenceIntentHandler, so they only work when the instance is a GeofenceClient.
 */
package com.calravik.retail.android.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceData;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.executor.LocationStateListener;
import com.calravik.retail.android.executor.Observer;
import com.calravik.retail.android.geofence2.GeofenceMatchService;
import com.calravik.retail.android.model.Location2;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PermissionHelper;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * RegionType is whatever createRegion builds. onUpdate puts these into the same untyped list as
 * the HMS Geofence objects, so the list handed to AddGeofencesCallback mixes both.
 */
public abstract class AbstractGeofenceMonitoringService<RegionType> implements LocationStateListener, IntentHandler {
    /**
     * Job ids for CallCompletion.onStart/onComplete pairs. STARTMONITORING brackets a whole
     * remove-then-add cycle from onUpdate, and STOPMONITORING brackets the clearing in onStart.
     */
    public static final String STARTMONITORING_JOB_ID = "AbstractGeofenceMonitoringService_monitorGeofences";
    public static final String STOPMONITORING_JOB_ID = "AbstractGeofenceMonitoringService_clear";

    public final Context context;
    public final LogSource storage;
    /**
     * The broadcast action placed on the PendingIntent, checked at the top of handle, and returned
     * by getTags.
     */
    public final String action;
    /**
     * Holds the PermissionProvider despite its name. onUpdate casts it to PermissionHelper for the
     * fine-location check.
     */
    public final PermissionProvider settings;
    /**
     * Cached by getPendingIntent, and cancelled and reset to null by onStart.
     */
    public PendingIntent pendingIntent;
    /**
     * Set by addObserver. handle casts it to GeofenceMatchService, so it must be one before
     * geofence broadcasts arrive.
     */
    public Observer listener;

    public AbstractGeofenceMonitoringService(
        Context context,
        LogSource storage,
        PermissionProvider permissionProvider,
        String action
    ) {
        this.context = context;
        this.storage = storage;
        this.settings = permissionProvider;
        this.action = action;
    }

    @Override
    public void onStart(final CallCompletion completion) {
        // Each job id is opened with onStart and closed with onComplete inside the callback,
        // whatever the task's outcome.
        completion.onStart(STOPMONITORING_JOB_ID);
        // Clear all previously added geofences
        enqueue(new ValueCallback<Task<Void>>() {
            @Override
            public void accept(Task<Void> value) {
                completion.onComplete(STOPMONITORING_JOB_ID);

                // A failed removal is only logged, because the job was already closed just above.
                if (!value.isSuccessful()) {
                    PlotLog.logWarning(
                        context,
                        "AbstractGeofenceMonitoringService",
                        "Failed to clear geofences: %s",
                        value.getException()
                    );
                }
            }
        });

        // Dropping the cached intent makes the next getPendingIntent call build a new one. This
        // runs as soon as enqueue returns, which may be before the removal callback fires.
        if (pendingIntent != null) {
            pendingIntent.cancel();
            pendingIntent = null;
        }
    }

    @Override
    public void onUpdate(
        Option<LocationWithAccuracy> location,
        Option<List<Notification2>> nearbyRegions,
        Option<List<Notification2>> regionsInPath,
        CallCompletion completion
    ) {
        // If any input is absent, the update is skipped: existing geofences stay in place and no
        // job is opened.
        if (location.isEmpty() || nearbyRegions.isEmpty() || regionsInPath.isEmpty()) {
            return;
        }

        // Nearby regions come first and in-path regions are appended after them, so the cap below
        // drops in-path regions first.
        List<Notification2> regions = new ArrayList<Notification2>(nearbyRegions.get());
        // The in-path loop runs second, so an id present in both lists ends up with 2 rather than
        // 3.
        final Map<String, Integer> notificationToConversion = new HashMap<String, Integer>();
        for (Notification2 n : nearbyRegions.get()) {
            // Enter and exit
            notificationToConversion.put(n.getId(), 3);
        }
        for (Notification2 n : regionsInPath.get()) {
            // Exit only
            notificationToConversion.put(n.getId(), 2);
        }
        regions.addAll(regionsInPath.get());

        // This local shadows the PermissionProvider field. It is the storage cast to
        // SettingsStore, used for the cap and for storing the trigger distance.
        SettingsStore settings = (SettingsStore) storage;
        // Reserve 2 for the loaded area geofences
        final int maxGeofences = Math.max(
            ((Integer) settings.getIntSetting("PLOT_MAX_GEOFENCES_MONITORED").orElse(100)) - 2,
            2
        );
        // Trims from the end. For example, 60 nearby plus 50 in-path with a cap of 98 keeps all 60
        // nearby and the first 38 in-path regions.
        regions = regions.subList(0, Math.min(regions.size(), maxGeofences));

        final Location2 location2 = location.get();

        // Here this.settings is the permission field, not the local SettingsStore. Without fine
        // location, nothing is removed or added and only a debug line is logged.
        if (((PermissionHelper) this.settings).hasFineLocationPermission()) {
            final List<Object> geofences = new ArrayList<Object>();

            // The loaded area reaches the farthest region
            int farthestDistance;
            if (regions.isEmpty()) {
                farthestDistance = 100000;
            } else {
                double maxDistance = 0.0;
                for (Notification2 region : regions) {
                    double distance = PlotUtils.distanceTo(location2, region.location);
                    if (distance > maxDistance) {
                        maxDistance = distance;
                    }
                }
                // The cast truncates, so a farthest distance of 812.9 m becomes 812.
                farthestDistance = (int) maxDistance;
            }
            // The small circle is at least 250 m and the big one is three times that, at least
            // 2000 m. For example, farthest 1200 m gives 1200 and 3600; farthest 100 m gives 250
            // and 2000; no regions gives 100000 and 300000.
            int smallRadius = Math.max(250, farthestDistance);
            // The trigger distance is stored before any geofence is registered, and it stays
            // stored even if registration later fails.
            settings.putInt("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER", smallRadius);
            int bigRadius = Math.max(smallRadius * 3, 2000);

            // Special geofences around the current location marking the loaded area
            geofences.add(createRegion(location2, smallRadius, false));
            geofences.add(createRegion(location2, bigRadius, true));

            // Add all geofences
            for (Notification2 region : regions) {
                // The map holds the id of every kept region, so 3 only serves as a fallback.
                int conversion = notificationToConversion.containsKey(region.getId())
                    ? notificationToConversion.get(region.getId())
                    : 3;
                // This cast throws ClassCastException unless this instance is a GeofenceClient.
                GeofenceClient hmsService = (GeofenceClient) this;
                Option geofenceOpt;
                // Regions without a match range or location are skipped silently. A radius of zero
                // or less after intValue() is skipped with a warning.
                if (!region.matchRange.isEmpty() && !region.location.isEmpty()) {
                    int radius = region.matchRange.get().intValue();
                    if (radius <= 0) {
                        PlotLog.logWarning(
                            hmsService.context,
                            "GeofenceClient",
                            "Invalid radius (%d meter) for geofence. Id: %s",
                            radius,
                            region.getId()
                        );
                        geofenceOpt = EmptyOption.empty();
                    } else {
                        geofenceOpt = new SomeOption<>(new Geofence.Builder()
                            .setUniqueId(region.getId())
                            .setRoundArea(region.location.get().latitude, region.location.get().longitude, radius)
                            .setValidContinueTime(GeofenceClient.GEOFENCE_DURATION)
                            .setConversions(conversion)
                            .build());
                    }
                } else {
                    geofenceOpt = EmptyOption.empty();
                }

                if (geofenceOpt.isPresent()) {
                    geofences.add(geofenceOpt.get());
                }
            }

            // Opened here and closed once later: by MonitorCallback after the add attempt, or by
            // AddGeofencesCallback if removal fails.
            completion.onStart(STARTMONITORING_JOB_ID);
            // AddGeofencesCallback receives the removal result first and only then hands the add
            // result to this MonitorCallback.
            ValueCallback<Task<Void>> callback = new MonitorCallback(this, completion, geofences);
            // Remove the active geofences before adding the new ones
            enqueue(new AddGeofencesCallback(this, geofences, callback, completion));
        } else {
            PlotLog.logDebug(
                context,
                EmptyOption.empty(),
                "AbstractGeofenceMonitoringService",
                "No permission granted for using location services. Not monitoring geofences."
            );
        }
    }

    @Override
    public final void addObserver(Observer listener) {
        // Only one observer is kept; a later call replaces the earlier one.
        this.listener = listener;
    }

    @Override
    public void handle(Intent intent, CallCompletion completion) {
        // Intents carrying other actions return without touching completion.
        if (!action.equals(intent.getAction())) {
            return;
        }

        GeofenceClient hmsService = (GeofenceClient) this;
        GeofenceData geofenceData = GeofenceData.getDataFromIntent(intent);

        if (geofenceData.isFailure()) {
            int errorCode = geofenceData.getErrorCode();
            String errorMessage;

            // Known error codes get a specific message and any other code gets the generic one. In
            // every failure case the event is only logged and the listener is not called.
            switch (errorCode) {
                case 10200:
                    errorMessage = "Geofence is not available.";
                    break;
                case 10201:
                    errorMessage = "Monitoring too many geofences with google play services.";
                    break;
                case 10202:
                    errorMessage = "Too many pending intents for geofencing service.";
                    break;
                default:
                    errorMessage = "Unknown google play services geofencing error.";
                    break;
            }

            PlotLog.logWarning(hmsService.context, "GeofenceClient", "%s", errorMessage);
        } else {
            int conversion = geofenceData.getConversion();
            // Only enter (1) and exit (2) conversions are handled
            if (conversion != 1 && conversion != 2) {
                return;
            }

            // Collects every converting geofence id except the two loaded-area ids; a set
            // collapses repeated ids.
            List<Geofence> geofences = geofenceData.getConvertingGeofenceList();
            HashSet<String> matchedGeofenceNotificationIds = new HashSet<String>();

            for (Geofence geofence : geofences) {
                String id = geofence.getUniqueId();
                // Geofences with these two ids are never reported to the listener as matches.
                if ("loaded_area_small".equals(id) || "loaded_area_big".equals(id)) {
                    continue;
                }

                matchedGeofenceNotificationIds.add(id);
            }

            // The plot context fetched here is deleted in finally, so it is removed even if the
            // listener throws.
            Option<PlotContext> plotContext = hmsService.config
                .getNotificationsByType(TriggerType2.TRIGGER_GEOFENCE, GeofenceClient.class);
            try {
                ((GeofenceMatchService) listener).onMonitoredGeofence(
                    matchedGeofenceNotificationIds,
                    completion,
                    plotContext
                );
            } finally {
                hmsService.config.deleteNotifications(plotContext);
            }
        }
    }

    /**
     * Called to create an instance of the region type defined by this implementation.
     */
    public abstract RegionType createRegion(
        Location2 location,
        int radius,
        boolean sustainedActivity
    );

    /** Return a PendingIntent that handles geofence transition intents. */
    public PendingIntent getPendingIntent() {
        // Built once and reused until onStart clears it. FLAG_UPDATE_CURRENT keeps an existing
        // matching PendingIntent and replaces its extras.
        if (pendingIntent == null) {
            // The intent is addressed explicitly to PlotBroadcastHandler and carries this
            // service's action, the same action that handle filters on.
            Intent intent = new Intent(this.action, null, context, PlotBroadcastHandler.class);
            pendingIntent = PendingIntent.getBroadcast(
                this.context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        return pendingIntent;
    }

    /**
     * Removes the currently monitored geofences and passes the resulting task to the callback.
     */
    public abstract void enqueue(ValueCallback<Task<Void>> callback);

    @Override
    public Collection<String> getTags() {
        // The single action this handler reports, matching the check in handle.
        return Collections.singleton(action);
    }
}
