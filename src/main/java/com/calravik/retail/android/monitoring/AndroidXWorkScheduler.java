/*
 * Schedules PlotWorker runs through WorkManager and turns the resulting trigger intents into
 * listener calls. start() enqueues three periodic works, and setEnabled and setInterval add or
 * cancel two one-time works. Every request is tagged plotwork and carries its name as input data,
 * so stop() can cancel them together. When a work fires, handle() gets an intent with the work
 * name, maps it to onEnter or onExit on the inherited listener with the stored job-triggered
 * notifications, and then deletes them. Each enqueue or cancel operation goes to observeWork,
 * which logs failures.
 */
package com.calravik.retail.android.monitoring;

import com.calravik.retail.android.storage.SettingsStore;
import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.google.common.util.concurrent.ListenableFuture;
import com.calravik.retail.android.PlotWorker;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.executor.LocationController;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.Option;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AndroidXWorkScheduler extends LocationController implements IntentHandler {

  public final Context context;
  /**
   * Read as a SettingsStore for the PLOT_NOTIFICATION_FAILURE_COUNT counter, which handle() raises
   * and setEnabled(true) turns into a delay.
   */
  public final LogSource plotConfig;
  public final NotificationStore eventTracker;
  public final GoogleTaskRunner workConfig;

  public AndroidXWorkScheduler(Context context, LogSource plotConfig, NotificationStore eventTracker, GoogleTaskRunner workConfig) {
    this.context = context;
    this.plotConfig = plotConfig;
    this.eventTracker = eventTracker;
    this.workConfig = workConfig;
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Disabling cancels only the pending retry work; the periodic works from start() stay
    // scheduled.
    if (!enabled) {
      try {
        WorkManager workManager = WorkManager.getInstance(context);
        Operation operation = workManager.cancelUniqueWork("Plot-Retry-Dataupdate");
        observeWork(operation, "Plot-Retry-Dataupdate");
      } catch (Exception ex) {
        PlotLog.logError(context, "AndroidXWorkScheduler", "Failed to cancel task", ex);
      }
    } else {
      int retryAttempts = ((SettingsStore) plotConfig).getIntSetting("PLOT_NOTIFICATION_FAILURE_COUNT").orElse(0);
      WorkManager workManager = WorkManager.getInstance(context);
      // The delay grows with each failure counted by handle(): 3 failures give 3 * 60 = 180
      // seconds, and with no stored count the retry is enqueued with no delay.
      long delay = retryAttempts * 60;
      enqueueOneTimeWork(workManager, delay, NetworkType.CONNECTED, "Plot-Retry-Dataupdate");
    }
  }

  @Override
  public void setInterval(long interval) {
    // A zero or negative interval cancels the pending dwell check instead of scheduling one.
    if (interval <= 0) {
      try {
        WorkManager workManager = WorkManager.getInstance(context);
        Operation operation = workManager.cancelUniqueWork("Plot-Dwell-Check");
        observeWork(operation, "Plot-Dwell-Check");
      } catch (Exception ex) {
        PlotLog.logError(context, "AndroidXWorkScheduler", "Failed to cancel task", ex);
      }
      return;
    }

    WorkManager workManager = WorkManager.getInstance(context);
    // The interval is taken as seconds; because enqueueOneTimeWork uses REPLACE, a new interval
    // restarts the wait instead of adding a second check.
    enqueueOneTimeWork(workManager, interval, NetworkType.NOT_REQUIRED, "Plot-Dwell-Check");
  }

  /**
   * Cancels everything tagged "plotwork", including the periodic work from start(). Like the other
   * LocationControllers, stop() is what disabling calls.
   */
  @Override
  public void stop() {
    WorkManager workManager = WorkManager.getInstance(context);
    workManager.cancelAllWorkByTag("plotwork");
  }

  @Override
  public void start() {
    WorkManager workManager = WorkManager.getInstance(context);

    // Three periodic schedules: every 3 hours in a 30 minute flex window on an unmetered network
    // while charging, every 8 hours on any connection, and every hour with no network needed.
    long efficientIntervalInSeconds = TimeUnit.HOURS.toSeconds(3);
    long flexIntervalInSeconds = TimeUnit.MINUTES.toSeconds(30);
    enqueuePeriodicWork(workManager, efficientIntervalInSeconds, flexIntervalInSeconds, NetworkType.UNMETERED, true, "Plot-Efficient-Dataupdate");

    long dailyIntervalInSeconds = TimeUnit.HOURS.toSeconds(8);
    enqueuePeriodicWork(workManager, dailyIntervalInSeconds, flexIntervalInSeconds, NetworkType.CONNECTED, false, "Plot-Fallback-Dataupdate");

    long hourlyIntervalInSeconds = TimeUnit.HOURS.toSeconds(1);
    // The flex window is reassigned here, so the first two requests share 30 minutes and only the
    // hourly refresh gets 10.
    flexIntervalInSeconds = TimeUnit.MINUTES.toSeconds(10);
    enqueuePeriodicWork(workManager, hourlyIntervalInSeconds, flexIntervalInSeconds, NetworkType.NOT_REQUIRED, false, "Plot-Refresh");
  }

  /**
   * Interval and flex are in seconds; WorkManager runs the work once per interval, inside the flex
   * part at the end of it.
   */
  public final void enqueuePeriodicWork(WorkManager workManager, long intervalInSeconds, long flexIntervalInSeconds,
                                        NetworkType networkType, boolean requireCharging, String type) {
    final WorkRequest.Builder<PeriodicWorkRequest.Builder, PeriodicWorkRequest> builder =
        new PeriodicWorkRequest.Builder(PlotWorker.class, intervalInSeconds, TimeUnit.SECONDS, flexIntervalInSeconds, TimeUnit.SECONDS)
        .setConstraints(new Constraints.Builder()
            .setRequiredNetworkType(networkType)
            .setRequiresCharging(requireCharging)
            .build())
        .addTag("plotwork")
        .setInputData(new Data.Builder()
            .putString("work-name", type)
            .build());

    // Because of KEEP, start() and handle() can enqueue the same name again and again without
    // moving the next run of a schedule that already exists.
    final PeriodicWorkRequest work = builder.build();
    // KEEP leaves an existing schedule with this name untouched, so repeated stop() calls do not
    // reset running periods.
    Operation operation =
        workManager.enqueueUniquePeriodicWork(type, ExistingPeriodicWorkPolicy.KEEP, work);
    observeWork(operation, type);
  }

  /**
   * Runs PlotWorker once after intervalInSeconds; REPLACE drops any pending work of the same name,
   * so only the latest delay applies.
   */
  public final void enqueueOneTimeWork(WorkManager workManager, long intervalInSeconds,
                                       NetworkType networkType, String type) {
    final WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> builder = new OneTimeWorkRequest.Builder(PlotWorker.class)
        .setConstraints(new Constraints.Builder()
            .setRequiredNetworkType(networkType)
            .setRequiresCharging(false)
            .build())
        .addTag("plotwork")
        .setInitialDelay(intervalInSeconds, TimeUnit.SECONDS)
        .setInputData(new Data.Builder()
            .putString("work-name", type)
            .build());

    final OneTimeWorkRequest work = builder.build();
    Operation operation =
        workManager.enqueueUniqueWork(type, ExistingWorkPolicy.REPLACE, work);
    observeWork(operation, type);
  }

  @Override
  public void handle(Intent intent, CallCompletion completion) {
    // Only the two actions returned by getTags() are acted on; any other action is ignored.
    final String action = intent.getAction();
    boolean jobAction = "com.calravik.work-trigger".equals(action);
    if (jobAction) {
      String workName = intent.getStringExtra("extra-work-name");
      Option<PlotContext> notifications = eventTracker.getNotificationsByType(TriggerType2.TRIGGER_JOB, AndroidXWorkScheduler.class);
      PlotLog.logDebug(context, notifications, "AndroidXWorkScheduler", "Starting in background for task: %s", workName);
      // Each retry run raises the stored failure count before it is handled, so the next
      // setEnabled(true) waits 60 seconds longer.
      if ("Plot-Retry-Dataupdate".equals(workName)) {
        int attempts = ((SettingsStore) plotConfig).getIntSetting("PLOT_NOTIFICATION_FAILURE_COUNT").orElse(0);
        ((SettingsStore) plotConfig).putInt("PLOT_NOTIFICATION_FAILURE_COUNT", attempts + 1);
      }
      // Any data update run reports an enter and then makes sure the 8 hour fallback schedule
      // exists; KEEP leaves that schedule as it is if it is already queued.
      if ("Plot-Efficient-Dataupdate".equals(workName) ||
          "Plot-Fallback-Dataupdate".equals(workName) ||
          "Plot-Retry-Dataupdate".equals(workName)) {
        listener.onEnter(completion, notifications);
        WorkManager workManager = WorkManager.getInstance(context);
        long dailyIntervalInSeconds = TimeUnit.HOURS.toSeconds(8);
        long flexIntervalInSeconds = TimeUnit.MINUTES.toSeconds(30);
        enqueuePeriodicWork(workManager, dailyIntervalInSeconds, flexIntervalInSeconds, NetworkType.CONNECTED, false, "Plot-Fallback-Dataupdate");
      } else if ("Plot-Refresh".equals(workName)) {
        listener.onExit(completion, notifications);
      } else if ("Plot-Dwell-Check".equals(workName)) {
        listener.onExit(completion, notifications);
      }
      // Runs for every work name, unknown ones too, so the job notifications fetched above are
      // consumed once per trigger.
      eventTracker.deleteNotifications(notifications);
    } else if ("com.calravik.work-initialize".equals(action)) {
      start();
    }
  }

  /**
   * Waits for an enqueue or cancel operation and logs a failure under workName; the callback calls
   * get() on the future again to bring out the exception.
   */
  public final void observeWork(Operation operation, final String workName) {
    GoogleTaskRunner runner = this.workConfig;
    ListenableFuture<Operation.State.SUCCESS> result = operation.getResult();
    ValueCallback callback = new ValueCallback() {
      @Override
      public void accept(Object param) {
        Future future = (ListenableFuture) param;
        try {
          future.get();
        } catch (Exception e) {
          PlotLog.logError(context, "AndroidXWorkScheduler", "Failed to register for: " + workName, e);
        }
      }
    };
    // In synchronous mode the caller blocks on the result; the finally block runs the callback
    // even after the catch returns, so a failure is still logged.
    if (runner.synchronous) {
      try {
        result.get();
      } catch (Exception e) {
        // the callback reports the failure
        return;
      } finally {
        callback.accept(result);
      }
    } else {
      // Otherwise the callback runs when the result completes, on an executor built from the
      // runner.
      result.addListener(new CallbackRunnable(runner, callback, result), new TaskExecutor(runner));
    }
  }

  @Override
  public Collection<String> getTags() {
    // These actions route intents to handle(): the work trigger and the initialization request.
    return Arrays.asList(new String[]{"com.calravik.work-trigger", "com.calravik.work-initialize"});
  }
}
