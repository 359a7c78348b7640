/*
 * Monitors geofences through the Awareness API's location fences. createRegionHolder turns a
 * notification into an entering or exiting fence, removeRegions registers a list of them as one OR
 * fence under the key PLOT, and submitTask removes that key. Both of those run only after an API
 * availability check and report through the task runner to the callback. When the pending intent
 * fires, onIntent forwards a TRUE fence state to the listener together with the stored geofence
 * notifications and then deletes them.
 */
package com.calravik.retail.android.monitoring;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.FenceClient;
import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.LocationFence;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.geofence2.GeofenceMatchService;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.internal.util.ValueCallback;
import com.calravik.retail.android.model.Location2;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Uses the Awareness API to monitor geofences.
 *
 * @see AbstractGeofenceMonitoringService
 */
public final class AwarenessGeofenceMonitor extends AbstractGeofenceMonitoringService {
  public final Context context;
  public GoogleTaskRunner taskRunner;
  public NotificationStore eventTracker;

  public AwarenessGeofenceMonitor(Context context,
                                  LogSource plotConfig,
                                  GoogleTaskRunner taskRunner,
                                  PermissionProvider settings,
                                  NotificationStore eventTracker) {
    super(context, plotConfig, settings, "plot.AwarenessGeofenceIntentHandler.geofenceTrigger");
    this.context = context;
    this.taskRunner = taskRunner;
    this.eventTracker = eventTracker;
  }


  @SuppressLint("MissingPermission")
  @Override
  public Option<AwarenessFence> createRegionHolder(Notification2 notification,
                                                   int geofenceFlags) {
    // A notification without a location or a match range yields no fence, so it is not monitored.
    if (notification.location.isEmpty() ||
        notification.matchRange.isEmpty()) {
      return EmptyOption.empty();
    } else {
      // With flags 3, bit 1 is set and the fence fires on entering; with flags 2 it is clear and
      // the fence fires on exiting. matchRange is the radius in meters.
      Location2 location = notification.location.get();
      // bit 1 selects an entering fence, otherwise an exiting one
      if ((geofenceFlags & 1) != 0) {
        return new SomeOption<AwarenessFence>(
            LocationFence.entering(location.latitude,
                                   location.longitude,
                                   notification.matchRange.get()));
      } else {
        return new SomeOption<AwarenessFence>(
            LocationFence.exiting(location.latitude,
                                  location.longitude,
                                  notification.matchRange.get()));
      }
    }
  }

  @SuppressLint("MissingPermission")
  @Override
  public Object createTrigger(Location2 location2, final int radius, final boolean dwell) {
    // Builds an entering fence of the given radius around the location.
    return LocationFence.entering(location2.latitude,
                                  location2.longitude,
                                  radius);
  }

  @Override
  public void removeRegions(final List regions, final ValueCallback callback) {
    // An empty list completes the callback at once with a null-result task, without checking the
    // API or touching a PLOT fence that is already registered.
    if (regions.isEmpty()) {
      callback.accept(Tasks.forResult(null));
      return;
    }

    // A new holder is built on each call; the continuation reads its client and its context.
    final FenceClientHolder service = new FenceClientHolder(context, Awareness.getFenceClient(context));
    final PendingIntent pendingIntent = getPendingIntent();

    // The availability check has to succeed before the fences are added; if it fails,
    // AddFencesContinuation logs it and the chain yields a completed task instead of a failed one.
    Task task = GoogleApiAvailability.getInstance()
        .checkApiAvailability(service.fenceClient)
        .continueWithTask(new AddFencesContinuation(service, regions, pendingIntent));

    taskRunner.runTaskCompletion(task, callback);
  }

  @Override
  public void submitTask(final ValueCallback valueCallback) {
    final FenceClientHolder fenceClientHolder = new FenceClientHolder(context, Awareness.getFenceClient(context));
    // Same availability gate as removeRegions, then RemoveFenceContinuation drops the PLOT key,
    // which removes all regions that removeRegions registered at once.
    Task task = GoogleApiAvailability.getInstance()
        .checkApiAvailability(fenceClientHolder.fenceClient)
        .continueWithTask(new RemoveFenceContinuation(fenceClientHolder));
    taskRunner.runTaskCompletion(task, valueCallback);
  }

  @Override
  public void onIntent(Intent intent, CallCompletion completion) {

    final FenceState fenceState = FenceState.extract(intent);
    fenceState.getCurrentState();
    // The listener gets an empty set of hit identifiers together with the stored
    // geofence-triggered notifications.
    final Set<String> geofenceHits = Collections.emptySet();
    // Only TRUE leads to a listener call; FALSE and UNKNOWN states are ignored.
    if (fenceState.getCurrentState() == FenceState.TRUE) {
      Option<PlotContext> notifications = eventTracker.getNotificationsByType(TriggerType2.TRIGGER_GEOFENCE, AwarenessGeofenceMonitor.class);
      try {
        ((GeofenceMatchService) listener).onMonitoredGeofence(geofenceHits, completion, notifications);
      } finally {
        // Deleted in finally, so the stored notifications are dropped even when the listener
        // throws.
        eventTracker.deleteNotifications(notifications);
      }
    }
  }

  /**
   * Pairs the context used for warnings with the fence client that the continuations update.
   */
  public static class FenceClientHolder {
    public final Context context;
    public final FenceClient fenceClient;

    public FenceClientHolder(Context context, FenceClient fenceClient) {
      PlotUtils.checkNotNull(fenceClient);
      this.context = context;
      this.fenceClient = fenceClient;
    }
  }
}
