/*
 * Subscribes to iBeacon sightings through Nearby Messages using a broadcast PendingIntent, and
 * batches the found/lost results that arrive as intents. startRanging saves notifications and
 * unsubscribes the PendingIntent. If that succeeds, it subscribes with a BLE-only filter for the
 * given UUIDs, and the registering flag blocks overlapping registrations. start only unsubscribes.
 * handle passes each beacon-trigger intent together with messageListener to a
 * HandleIntentCallback, and messageListener fills enteredBeacons and exitedBeacons. The first
 * intent of a batch also queues a BeaconCallbackNotifier, which later reports the batch and clears
 * it.
 */
package com.calravik.retail.android.monitoring;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.NearbyPermissions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.context.Cancellable;
import com.calravik.retail.android.context.DatabaseThreadRunner;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.executor.RegionMonitor;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PermissionHelper;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;
import com.calravik.retail.android.model.Beacon;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class BeaconMonitoringService implements RegionMonitor, IntentHandler {
    /**
     * saveNotifications is called before an unsubscribe starts, and deleteNotifications in its
     * callback on both outcomes.
     */
    public final NotificationStore executor;
    public final GoogleTaskRunner store;
    public final PermissionProvider permissions;
    /**
     * Cast to DatabaseThreadRunner in handle to queue the batch notifier.
     */
    public final BroadcastMarker monitor;
    public Context context;

    public TriggerMarker callback;
    /**
     * The completion of the pending batch; non-null means a notifier is already queued, and
     * BeaconCallbackNotifier resets it to null.
     */
    public CallCompletion analytics = null;
    /**
     * These are sets, so repeated sightings of an equal Beacon within one batch collapse to a
     * single entry.
     */
    public Set<Beacon> enteredBeacons = new HashSet<>();
    public Set<Beacon> exitedBeacons = new HashSet<>();
    public final int priority;

    /**
     * True from the start of a startRanging registration until its unsubscribe fails or its
     * subscribe result arrives.
     */
    public boolean registering = false;

    public BeaconMonitoringService(Context context, final GoogleTaskRunner googleTaskRunner, BroadcastMarker eventMonitor, PermissionProvider permissionsManager, int priority, NotificationStore notificationExecutor) {
        this.context = context;
        this.store = googleTaskRunner;
        this.monitor = eventMonitor;
        this.permissions = permissionsManager;
        this.priority = priority;
        this.executor = notificationExecutor;
    }

    public static Context getContext(BeaconMonitoringService service) {
        return service.context;
    }

    /**
     * Static helpers let the anonymous callbacks and inner classes reach instance state;
     * setRegistering returns the value it stores.
     */
    public static boolean setRegistering(BeaconMonitoringService service, boolean registering) {
        service.registering = registering;
        return registering;
    }

    @Override public void start(final com.calravik.retail.android.core.CallCompletion completion) {
        // Without the permission this returns before completion.onStart, so no unsubscription
        // happens.
        if (!((PermissionHelper) permissions).hasFineLocationPermission()) {
            return;
        }

        final PendingIntent backgroundPendingIntent = createPendingIntent();
        NearbyClient client = new NearbyClient();
        Task<Void> unsubscribeTask =
                GoogleApiAvailability.getInstance().checkApiAvailability(client.client, new GoogleApi[0])
                        .continueWithTask(new UnsubscribeContinuation(client, backgroundPendingIntent));

        final String name = "BeaconMonitoringService_unregisterBackgroundMonitoring";
        completion.onStart(name);
        store.runTaskCompletion(unsubscribeTask, new ValueCallback<Task<Void>>() {
            @Override
            public void accept(Task<Void> task) {
                completion.onComplete(name);
                if (!task.isSuccessful()) {
                    PlotLog.logWarning(context, "BeaconMonitoringService", "Failed to unregister for background monitoring: %s", PlotUtils.safeToString(task.getException()));
                }
            }
        });
    }

    @Override public void update(TriggerMarker trigger) {
        callback = trigger;
    }

    @Override public void startRanging(Collection<UUID> uuids, final com.calravik.retail.android.core.CallCompletion completion, final Option<PlotContext> contextCollection) {
        if (!((PermissionHelper) permissions).hasFineLocationPermission()) {
            return;
        }

        MessageFilter.Builder beaconTypeFilterBuilder = new MessageFilter.Builder();
        for (UUID uuid : uuids) {
            // Null major and minor match every beacon carrying that proximity UUID.
            beaconTypeFilterBuilder.includeIBeaconIds(uuid, null, null);
        }

        final SubscribeOptions backgroundOptions = new SubscribeOptions.Builder()
                .setStrategy(Strategy.BLE_ONLY)
                .setFilter(beaconTypeFilterBuilder.build())
                .build();

        final PendingIntent backgroundPendingIntent = createPendingIntent();

        // A second call while a registration is in flight returns here, before its
        // completion.onStart, so that caller sees neither start nor complete.
        if (registering) {
            return;
        }
        registering = true;

        final Collection<UUID> copy = uuids;
        final ValueCallback<Task<Void>> registerCallback = new ValueCallback<Task<Void>>() {
            @Override public void accept(Task<Void> task) {
                // The flag is cleared first, so a new startRanging may begin as soon as the
                // subscribe result arrives, whatever it is.
                setRegistering(BeaconMonitoringService.this, false);
                try {
                    if (task.isSuccessful()) {
                        PlotLog.logDebug(context, contextCollection, "BeaconMonitoringService", "Monitoring for " + PlotUtils.collectionToString(copy) + " started");
                    } else {
                        PlotLog.logDebug(context, contextCollection, "BeaconMonitoringService", "Failed to register beacons: %s", PlotUtils.safeToString(task.getException()));
                    }
                } finally {
                    // Same name as the one passed to onStart before the unsubscribe starts, so
                    // completion is closed on every path.
                    completion.onComplete("BeaconMonitoringService_registerBackgroundMonitoring");
                }
            }
        };

        // On success, completion is closed later by registerCallback after the subscribe; on
        // failure it is closed here. Either way onComplete runs once for the name opened in
        // startRanging.
        final ValueCallback<Task<Void>> unsubscribeCallback = new ValueCallback<Task<Void>>() {
            @Override public void accept(Task<Void> task) {
                if (task.isSuccessful()) {
                    NearbyClient nearbyClient = new NearbyClient();
                    Task<Void> subscribeTask
                            = GoogleApiAvailability.getInstance().checkApiAvailability(nearbyClient.client, new GoogleApi[0])
                            .continueWithTask(
                                    new SubscribeContinuation(nearbyClient, backgroundPendingIntent, backgroundOptions));
                    store.runTaskCompletion(subscribeTask, registerCallback);
                } else {
                    try {
                        setRegistering(BeaconMonitoringService.this, false);
                        PlotLog.logDebug(context, contextCollection, "BeaconMonitoringService", "Failed to deregister beacons: %s", PlotUtils.safeToString(task.getException()));
                    } finally {
                        completion.onComplete("BeaconMonitoringService_registerBackgroundMonitoring");
                    }
                }
                // This runs in both branches, once the subscribe has only been started and not yet
                // finished.
                executor.deleteNotifications(contextCollection);
            }
        };

        NearbyClient nearbyClient = new NearbyClient();
        Task<Void> unsubscribeTask =
                GoogleApiAvailability.getInstance().checkApiAvailability(nearbyClient.client, new GoogleApi[0])
                        .continueWithTask(new UnsubscribeContinuation(nearbyClient, backgroundPendingIntent));
        final String unsubscribe = "BeaconMonitoringService_registerBackgroundMonitoring";
        completion.onStart(unsubscribe);
        // Notifications are saved before the unsubscribe starts, and the callback deletes them
        // afterwards.
        executor.saveNotifications(contextCollection);
        store.runTaskCompletion(unsubscribeTask, unsubscribeCallback);
    }

    @Override public void handle(Intent intent, com.calravik.retail.android.core.CallCompletion completion) {
        if ("com.calravik.internal.BeaconIntentHandler.beaconTrigger".equals(intent.getAction())) {
            NearbyClient nearbyClient = new NearbyClient();
            MessageListener listener = messageListener;
            store.runTask(nearbyClient.client, new MessagesClientMapper(nearbyClient), new HandleIntentCallback(nearbyClient, intent, listener));

            // Intents that arrive while a notifier is queued only add to the sets. Their
            // completion is not tracked.
            if (analytics == null) {
                analytics = completion;
                String name = "BeaconMonitoringService_trigger";
                completion.onStart(name);
                BroadcastMarker databaseExecutor = monitor;
                Cancellable callback = new BeaconCallbackNotifier(this);
                int priority = this.priority;
                ((DatabaseThreadRunner) databaseExecutor).enqueueDelayed(callback, priority);
            }
        }
    }

    public final PendingIntent createPendingIntent() {
        // The same action and component is used for subscribe and unsubscribe. Because
        // getBroadcast returns the matching PendingIntent, the unsubscribe targets the earlier
        // subscription.
        Intent i = new Intent("com.calravik.internal.BeaconIntentHandler.beaconTrigger", null, context, PlotBroadcastHandler.class);
        return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public Collection<String> getTags() {
        return Collections.singletonList("com.calravik.internal.BeaconIntentHandler.beaconTrigger");
    }

    public final MessageListener messageListener = new MessageListener() {
        public final Beacon toBeacon(Message message) {
            IBeaconId beaconId = IBeaconId.from(message);
            // Masking turns the signed short into 0..65535; for example, a major of -1 becomes
            // 65535.
            return new Beacon(beaconId.getProximityUuid(), beaconId.getMajor() & 0xffff, beaconId.getMinor() & 0xffff);
        }

        @Override public void onFound(Message message) {
            enteredBeacons.add(toBeacon(message));
        }

        @Override public void onLost(Message message) {
            exitedBeacons.add(toBeacon(message));
        }
    };

    /**
     * Each instance builds a new MessagesClient limited to BLE permissions for the service's
     * current context.
     */
    public class NearbyClient {
        public MessagesClient client;
        // The enclosing service, read by the continuations outside this class
        public final BeaconMonitoringService outer = BeaconMonitoringService.this;

        public NearbyClient() {
            MessagesOptions options = new MessagesOptions.Builder().setPermissions(NearbyPermissions.BLE).build();
            client = Nearby.getMessagesClient(getContext(BeaconMonitoringService.this), options);
        }
    }
}
