/*
 * Drives three alarm-based jobs through broadcasts to PlotBroadcastHandler: a repeating data
 * update, a one-shot retry of that update, and a one-shot dwell check. Each job is identified by
 * its action string. The setters and start() build the same intent for an action with request code
 * 0, so each call finds and replaces the alarm that an earlier call set for that action. When an
 * alarm fires, handle() fetches the stored TRIGGER_JOB notifications, passes them to the inherited
 * listener and then deletes them. Both update actions go to onEnter and the dwell action goes to
 * onExit.
 */
package com.calravik.retail.android.a.scheduling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.device.AlarmScheduler;
import com.calravik.retail.android.executor.LocationController;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.Option;

import java.util.Arrays;
import java.util.Collection;

/**
 * Schedules the periodic jobs with alarms.
 */
public class AlarmJobScheduler extends LocationController implements IntentHandler {

  public final Context context;
  public final AlarmScheduler scheduler;
  public final NotificationStore dispatcher;

  public AlarmJobScheduler(final Context context, final AlarmScheduler scheduler,
      final NotificationStore dispatcher) {
    this.context = context;
    this.scheduler = scheduler;
    this.dispatcher = dispatcher;
  }

  @Override
  public void setInterval(final long interval) {
    Intent alarmIntent = new Intent("com.calravik.job.dwell", null, context,
        PlotBroadcastHandler.class);
    PendingIntent pendingIntent = PendingIntent
        .getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    // Cancelling first means a new interval replaces the old alarm instead of adding a second one,
    // and an interval of zero or less leaves no dwell alarm at all.
    scheduler.alarmManager.cancel(pendingIntent);

    // If interval was disabled, do not schedule anything.
    if (interval > 0) {
      scheduler.scheduleOneShot(interval, pendingIntent);
    }
  }

  @Override
  public void setEnabled(final boolean enabled) {
    Intent alarmIntent = new Intent("com.calravik.job.dataupdate-retry",
        null, context, PlotBroadcastHandler.class);
    PendingIntent pendingIntent = PendingIntent
        .getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    scheduler.alarmManager.cancel(pendingIntent);

    if (enabled) {

      // The delay is 30 * 60000 / 1000 = 1800, the number of seconds in thirty minutes; disabling
      // only cancels.
      scheduler.scheduleOneShot(30 * DateUtils.MINUTE_IN_MILLIS / DateUtils.SECOND_IN_MILLIS,
          pendingIntent);
    }
  }

  @Override
  public void stop() {
    // These match any existing intent for the action, so the scheduled alarms are cancelled.
    PendingIntent dataSync = PendingIntent.getBroadcast(context, 0, new Intent(
        "com.calravik.job.dataupdate", null, context, PlotBroadcastHandler.class),
        PendingIntent.FLAG_UPDATE_CURRENT);
    if (dataSync != null) {
      scheduler.alarmManager.cancel(dataSync);
      // The intent goes too, so that start() finds none and schedules the update again.
      dataSync.cancel();
    }
    // Only the dwell alarm is cancelled, not its intent; the next setInterval call builds and
    // schedules it again.
    PendingIntent dwell = PendingIntent.getBroadcast(context, 0, new Intent(
        "com.calravik.job.dwell", null, context, PlotBroadcastHandler.class),
        PendingIntent.FLAG_UPDATE_CURRENT);
    if (dwell != null) {
      scheduler.alarmManager.cancel(dwell);
    }
  }

  @Override
  public void start() {
    // findPendingIntent returns an intent only when none existed. The repeating update is
    // therefore scheduled once, and later calls leave a running schedule alone until stop()
    // removes the intent.
    PendingIntent dataSync = findPendingIntent("com.calravik.job.dataupdate");
    if (dataSync != null) {
      // The period is 4 * 3600000 / 1000 = 14400, the number of seconds in four hours.
      scheduler
          .scheduleRepeating(4 * DateUtils.HOUR_IN_MILLIS / DateUtils.SECOND_IN_MILLIS,
              dataSync);
    }
  }

  @Override
  public void handle(Intent intent, CallCompletion callback) {
    String action = intent.getAction();

    if ("com.calravik.job.dataupdate".equals(action) || "com.calravik.job.dataupdate-retry"
        .equals(action)) {
      // The batch is deleted after the listener call, so a fired alarm consumes the notifications
      // it delivered.
      Option<PlotContext> notification = dispatcher
          .getNotificationsByType(TriggerType2.TRIGGER_JOB, AlarmJobScheduler.class);
      listener.onEnter(callback, notification);
      dispatcher.deleteNotifications(notification);
    } else if ("com.calravik.job.dwell".equals(action)) {
      Option<PlotContext> notification = dispatcher
          .getNotificationsByType(TriggerType2.TRIGGER_JOB,
              AlarmJobScheduler.class);
      listener.onExit(callback, notification);
      dispatcher.deleteNotifications(notification);
    }
  }

  /**
   * Returns null when a matching intent already exists and a newly made one otherwise.
   * FLAG_NO_CREATE only probes, and the second call with FLAG_UPDATE_CURRENT creates the intent.
   */
  public final PendingIntent findPendingIntent(String action) {
    Intent dataUpdate = new Intent(action, null, context, PlotBroadcastHandler.class);
    if (PendingIntent.getBroadcast(context, 0, dataUpdate, PendingIntent.FLAG_NO_CREATE) == null) {
      // We wanted to know if the pending intent exists, but it is possible that we did not have a
      // pending intent yet. This forces its creation.
      return PendingIntent.getBroadcast(context, 0, dataUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    return null;
  }

  @Override
  public Collection<String> getTags() {
    return Arrays
        .asList("com.calravik.job.dataupdate", "com.calravik.job.dwell",
            "com.calravik.job.dataupdate-retry", "com.calravik.work-initialize");
  }
}
