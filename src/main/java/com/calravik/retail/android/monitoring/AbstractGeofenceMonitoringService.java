/*
 * An abstract base for geofence monitoring that turns a location update and entered/exited
 * notification lists into platform regions, which subclasses build and register. onUpdate caps the
 * notification list, adds two circles around the current position (an inner one out to the
 * farthest notification, an outer one at least three times larger) plus one region per
 * notification, and submits a GeofenceRemoveCallback that carries a GeofenceStartCallback for that
 * list. onStart clears registered geofences and drops the cached PendingIntent, which
 * getPendingIntent rebuilds lazily. handle forwards only intents whose action equals the
 * constructor's action to onIntent, and getTags reports that same action.
 */
package com.calravik.retail.android.monitoring;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.executor.LocationStateListener;
import com.calravik.retail.android.executor.Observer;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PermissionHelper;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;
import com.calravik.retail.android.model.Location2;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.storage.SettingsStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractGeofenceMonitoringService <RegionType> implements LocationStateListener, IntentHandler {
    /**
     * Intent action this handler answers to; it is also the action of the broadcast intent in
     * getPendingIntent and the single tag from getTags, and must be non-null because handle calls
     * equals on it.
     */
    public final String action;
    public final PermissionProvider permissions;
    public final LogSource settings;
    /**
     * Built lazily by getPendingIntent; null means the next call creates one, and onStart cancels
     * it and resets it to null.
     */
    public PendingIntent pendingIntent;
    /**
     * Holds only the most recent observer passed to addObserver.
     */
    public Observer listener;
    public final Context context;

    public AbstractGeofenceMonitoringService(Context context, LogSource settings, PermissionProvider permissions, String action) {
        this.context = context;
        this.settings = settings;
        this.permissions = permissions;
        this.action = action;
    }

    /**
     * transitionType is 3 for an entered notification and 2 for an exited one; an empty Option
     * means that notification gets no region.
     */
    public abstract Option<RegionType> createRegionHolder(Notification2 geofence, int transitionType);
    /**
     * exited is false for the inner circle at the notification distance and true for the larger
     * outer circle.
     */
    public abstract RegionType createTrigger(Location2 center, int radius, boolean exited);
    public abstract void submitTask(ValueCallback<Task<Void>> callback);
    public abstract void removeRegions(List<RegionType> regions, ValueCallback<Task<Void>> callback);
    public abstract void onIntent(Intent intent, CallCompletion completion);

    /**
     * Clears the registered geofences. Also drops the cached PendingIntent, so the next
     * getPendingIntent call builds a new one. The same name goes to onStart before submitting and
     * to onComplete in the callback.
     */
    @Override public void onStart(final CallCompletion completion) {
        final String name = "AbstractGeofenceMonitoringService_clear";
        completion.onStart(name);
        // onComplete runs before the failure check, so the completion is closed whether or not
        // clearing succeeds.
        submitTask(new ValueCallback<Task<Void>>() { public void accept(Task<Void> voidTask) {
            completion.onComplete(name);
            if (!voidTask.isSuccessful()) {
                PlotLog.logWarning(context, "AbstractGeofenceMonitoringService", "Failed to clear geofences: %s", voidTask.getException());
            }
        }});
        // This runs right after submitTask is called, not after the clear finishes.
        if (pendingIntent != null) {
            pendingIntent.cancel();
            pendingIntent = null;
        }
    }

    @Override public void onUpdate(Option<LocationWithAccuracy> location, Option<List<Notification2>> entered, Option<List<Notification2>> exited, final CallCompletion completion) {
        // Any empty input makes this a no-op, and completion.onStart is never called for it.
        if (location.isEmpty() || entered.isEmpty() || exited.isEmpty()) {
            return;
        }

        // transition code per notification: 3 for entered ones, 2 for exited ones
        List<Notification2> monitorEnter = new ArrayList<>(entered.get());
        // An id found in both lists ends up as 2, because the exited loop runs second and
        // overwrites the 3.
        Map<String, Integer> geofenceIdToTransition = new HashMap<>();
        for (Notification2 g : entered.get()) {
            geofenceIdToTransition.put(g.getId(), 3);
        }
        for (Notification2 g : exited.get()) {
            geofenceIdToTransition.put(g.getId(), 2);
        }

        // Entered notifications come first, so truncation drops exited ones before entered ones.
        monitorEnter.addAll(exited.get());
        int maxGeofences = ((SettingsStore) settings).getIntSetting("PLOT_MAX_GEOFENCES_MONITORED").orElse(100);
        // Two slots are kept for the two circles: the default 100 leaves 98 notifications, and any
        // setting below 4 still leaves 2.
        maxGeofences = Math.max(maxGeofences - 2, 2);
        monitorEnter = monitorEnter.subList(0, Math.min(monitorEnter.size(), maxGeofences));

        final Location2 me = location.get();

        // The permission check comes after the list work, and like the empty case it returns
        // before completion.onStart.
        if (!((PermissionHelper) permissions).hasFineLocationPermission()) {
            PlotLog.logDebug(context, EmptyOption.empty(), "AbstractGeofenceMonitoringService", "No permission granted for using location services. Not monitoring geofences.");
            return;
        }

        List<RegionType> triggers = new ArrayList<>();

        // distance to the farthest monitored notification
        double range = 0.0;
        if (monitorEnter.isEmpty()) {
            // With no notifications, the radius is 100000, so the inner circle is 100000 m and the
            // outer one 300000 m.
            range = 100000;
        } else {
            for (Notification2 n : monitorEnter) {
                double d = PlotUtils.distanceTo(me, n.location);
                if (d > range) range = d;
            }
        }
        // Truncates toward zero. For example, a farthest distance of 180.7 gives 180, so the inner
        // radius becomes 250 and the outer max(750, 2000) = 2000. A distance of 1200 gives 1200
        // and 3600.
        int radius = (int)range;
        int offRadius = Math.max(250, radius);  // Minimum 250m radius.
        ((SettingsStore) settings).putInt("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER", offRadius);

        int onRadius = Math.max(offRadius*3, 2000);

        triggers.add(createTrigger(me, offRadius, false));
        triggers.add(createTrigger(me, onRadius, true));

        for (Notification2 n : monitorEnter) {
            Option<RegionType> holder;
            Integer transition = geofenceIdToTransition.get(n.getId());
            if (transition == null) {
                // This falls back to an entered transition if the id is not in the map.
                transition = 3;
            }
            holder = createRegionHolder(n, transition);
            if (holder.isPresent()) {
                triggers.add(holder.get());
            }
        }

        final List<RegionType> geofenceList = triggers;
        final String name =  "AbstractGeofenceMonitoringService_monitorGeofences";
        completion.onStart(name);
        GeofenceStartCallback registerCallback = new GeofenceStartCallback(this, completion, geofenceList);
        // registerCallback is not submitted on its own; it is only handed to the remove callback,
        // together with the same completion.
        submitTask(new GeofenceRemoveCallback(this, geofenceList, registerCallback, completion));
    }

    @Override public final void addObserver(Observer listener) {
        this.listener = listener;
    }

    @Override public void handle(Intent intent, CallCompletion completion) {
        if (action.equals(intent.getAction())) {
            onIntent(intent, completion);
        }
    }

    public PendingIntent getPendingIntent() {
        // Request code 0 with FLAG_UPDATE_CURRENT makes the system return the matching existing
        // PendingIntent for this action and component, with updated extras.
        if (this.pendingIntent == null) {
            Intent intent = new Intent(this.action, null, context, PlotBroadcastHandler.class);
            this.pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return this.pendingIntent;
    }

    @Override public Collection<String> getTags() {
        return Collections.singleton(action);
    }
}
