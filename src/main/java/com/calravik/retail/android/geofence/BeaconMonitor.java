/*
 * Connects the platform's nearby message engine to the SDK's beacon monitoring. startRanging
 * replaces the broadcast registration for a set of iBeacon UUIDs: it removes the old registration,
 * then adds the new one. start only removes it. Matching broadcasts reach handle, which passes
 * them to the engine and schedules a BeaconCallbackNotifier. The notifier reports addedBeacons and
 * removedBeacons to the cache set through update. pendingCallback and registering are shared with
 * the asynchronous callbacks and keep overlapping work from starting.
 */
package com.calravik.retail.android.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.nearby.Nearby;
import com.huawei.hms.nearby.message.GetOption;
import com.huawei.hms.nearby.message.MessageEngine;
import com.huawei.hms.nearby.message.MessageHandler;
import com.huawei.hms.nearby.message.MessageOption;
import com.huawei.hms.nearby.message.MessagePicker;
import com.huawei.hms.nearby.message.Policy;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.context.DatabaseThreadRunner;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.executor.RegionMonitor;
import com.calravik.retail.android.model.Beacon;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.monitoring.TriggerMarker;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PermissionHelper;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class BeaconMonitor implements RegionMonitor, IntentHandler {

    public final BroadcastMarker config;
    public final TaskAwaiter dao;
    public final PermissionProvider logger;
    public final int requestCode;

    public Context context;
    public MessageEngineApi messageEngineHolder;
    public final NotificationStore scheduler;
    /**
     * Non-null while a BeaconCallbackNotifier is scheduled; the notifier completes it and sets it
     * back to null.
     */
    public CallCompletion pendingCallback = null;
    public TriggerMarker beaconCache;
    /**
     * Changes not yet reported; the notifier drops from the removed set any beacon also in this
     * set, reports both, then clears both.
     */
    public Set<Beacon> addedBeacons = new HashSet<>();
    public Set<Beacon> removedBeacons = new HashSet<>();
    public final MessageHandler messageHandler = new MessageHandler() {

    };
    /**
     * True from the start of a startRanging cycle until its last callback runs; a call that finds
     * it set returns without starting or completing its callback.
     */
    public boolean registering = false;

    public BeaconMonitor(Context context,
                         TaskAwaiter dao,
                         BroadcastMarker config,
                         PermissionProvider logger,
                         int requestCode,
                         NotificationStore scheduler) {
        this.context = context;
        this.dao = dao;
        this.config = config;
        this.logger = logger;
        this.requestCode = requestCode;
        this.scheduler = scheduler;
    }

    @Override
    public void start(final CallCompletion callback) {

        // Without fine location permission this returns before onStart, so the callback gets
        // neither onStart nor onComplete.
        if (!((PermissionHelper) logger).hasFineLocationPermission()) {
            return;
        }

        PendingIntent pendingIntent = createPendingIntent();
        // Removes the registration made by startRanging; createPendingIntent always builds the
        // same action, component and request code, so this intent matches the one given to get.
        Task<Void> task = ((HmsMessageEngine) getMessageEngine()).engine.unget(pendingIntent);

        // onStart is called with a tag before the task is awaited. onComplete is called with the
        // same tag when the task finishes, whatever the outcome.
        callback.onStart("HmsBeaconMonitoring_unregisterBackgroundMonitoring");
        dao.await(task, new ValueCallback<Task<Void>>() {
            @Override
            public void accept(Task<Void> task) {
                // Completion is signalled before the outcome is checked, and a failure is only
                // logged.
                callback.onComplete("HmsBeaconMonitoring_unregisterBackgroundMonitoring");
                if (!task.isSuccessful()) {
                    PlotLog.logWarning(context, "HmsBeaconMonitoring",
                            "Failed to unregister for background monitoring: %s",
                            PlotUtils.safeToString(task.getException()));
                }
            }
        });

    }

    @Override
    public void update(TriggerMarker cacheStore) {
        this.beaconCache = cacheStore;

    }

    @Override
    public void startRanging(final Collection<UUID> beacons,
                             final CallCompletion callback,
                             final Option<PlotContext> cxt) {
        if (!((PermissionHelper) logger).hasFineLocationPermission()) {
            return;
        }

        // Each UUID becomes an iBeacon filter with null major and minor. An empty collection still
        // builds a picker and runs the full cycle.
        MessagePicker.Builder pickerBuilder = (new MessagePicker.Builder());
        for (UUID beacon : beacons) {
            pickerBuilder.includeIBeaconIds(beacon, null, null);
        }

        MessagePicker picker = pickerBuilder.build();
        final GetOption option = new GetOption.Builder()
                .setPolicy(Policy.DEFAULT)
                .setPicker(picker)
                .build();


        final PendingIntent pendingIntent = createPendingIntent();

        // Only one register cycle runs at a time; the UUIDs of a call that returns here are
        // dropped, not queued.
        if (registering) {
            return;
        }

        registering = true;

        // Last step of a successful unregister: clears registering and, in finally, completes the
        // callback whether the registration succeeded, failed or the logging threw.
        ValueCallback<Task<Void>> registerCallback = new ValueCallback<Task<Void>>() {
            @Override
            public void accept(Task<Void> task) {
                registering = false;
                try {

                    if (task.isSuccessful()) {
                        PlotLog.logDebug(context, cxt, "HmsBeaconMonitoring",
                                "Monitoring for beacons: " + PlotUtils.collectionToString(beacons) +
                                        " started");

                    } else {
                        PlotLog.logDebug(context, cxt, "HmsBeaconMonitoring",
                                "Failed to register beacons: %s",
                                PlotUtils.safeToString(task.getException()));
                    }

                } finally {
                    callback.onComplete("HmsBeaconMonitoring_registerBackgroundMonitoring");
                }

            }

        };

        // Runs once the old registration is removed. On success it chains to get with the new
        // filter and leaves registering set until registerCallback runs. On failure it clears
        // registering and completes the callback here, so each path completes the callback once.
        ValueCallback<Task<Void>> deregisterCallback = new ValueCallback<Task<Void>>() {
            @Override
            public void accept(Task<Void> task) {
                if (task.isSuccessful()) {
                    Task<Void> t = ((HmsMessageEngine) getMessageEngine()).engine.get(createPendingIntent(), option);
                    dao.await(t, registerCallback);
                } else {
                    try {
                        registering = false;
                        PlotLog.logDebug(context, cxt, "HmsBeaconMonitoring",
                                "Failed to deregister beacons: %s",
                                PlotUtils.safeToString(task.getException()));
                    } finally {
                        callback.onComplete("HmsBeaconMonitoring_registerBackgroundMonitoring");
                    }
                }

                // Called on both branches, after the unget finished and before any chained get
                // completes, as the counterpart of the saveNotifications call made when the cycle
                // began.
                scheduler.deleteNotifications(cxt);
            }
        };

        // Unregistering first means the new UUID filter replaces the previous one for this intent
        // instead of adding to it.
        Task<Void> task = ((HmsMessageEngine) getMessageEngine()).engine.unget(pendingIntent);
        callback.onStart("HmsBeaconMonitoring_registerBackgroundMonitoring");
        scheduler.saveNotifications(cxt);
        dao.await(task, deregisterCallback);

    }

    @Override
    public void handle(Intent intent, CallCompletion callback) {

        // Only the action built by createPendingIntent is handled; other intents are ignored and
        // their callback is left untouched.
        if ("com.calravik.internal.BeaconIntentHandler.beaconTrigger".equals(intent.getAction())) {
            ((HmsMessageEngine) getMessageEngine()).engine.handleIntent(intent, messageHandler);

            // A trigger that arrives while a report is scheduled joins that report: its callback
            // is neither stored nor started.
            if (pendingCallback == null) {
                pendingCallback = callback;
                callback.onStart("HmsBeaconMonitoring_trigger");
                ((DatabaseThreadRunner) config).enqueueDelayed(new BeaconCallbackNotifier(this), requestCode);
            }
        }
    }

    public final MessageEngineApi getMessageEngine() {

        // Created on first use and reused, so every later call works on the same engine.
        if (messageEngineHolder == null) {
            messageEngineHolder = new HmsMessageEngine();
        }
        return messageEngineHolder;
    }

    public interface MessageEngineApi {
    }

    public class HmsMessageEngine implements MessageEngineApi {

        public MessageEngine engine;

        public HmsMessageEngine() {
            MessageOption messageOption =
                    new MessageOption.Builder().build();
            engine = Nearby.getMessageEngine(context, messageOption);
        }

    }

    public final PendingIntent createPendingIntent() {
        Intent intent = new Intent("com.calravik.internal.BeaconIntentHandler.beaconTrigger", null, this.context, PlotBroadcastHandler.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent identity on every
        // call, which lets unget find what an earlier get registered.
        return PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public Collection<String> getTags() {
        // Returns the single action string that handle accepts.
        return Collections.singletonList("com.calravik.internal.BeaconIntentHandler.beaconTrigger");
    }
}
