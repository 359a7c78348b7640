/*
 * Schedules background work through WorkManager and turns the resulting work-trigger broadcasts
 * into listener calls. start enqueues three periodic unique jobs, while setInterval and setEnabled
 * enqueue or cancel one-time jobs. Every request is tagged plotwork and carries its unique name as
 * input data. handle reports data-update runs as listener.onEnter and refresh or dwell runs as
 * listener.onExit. It also counts retry runs in PLOT_NOTIFICATION_FAILURE_COUNT, which setEnabled
 * turns into a retry delay. Each enqueue or cancel result is checked in observeWork, either inline
 * or through the TaskAwaiter's tracker.
 */
package com.calravik.retail.android.geofence;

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
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.executor.LocationController;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

public class AndroidXWorkScheduler extends LocationController implements IntentHandler {
    public final Context context;
    public final LogSource storage;
    /**
     * A NotificationStore despite its name. handle fetches a plot context from it for each job
     * trigger and deletes that context afterwards.
     */
    public final NotificationStore clock;
    /**
     * Its synchronous flag decides whether observeWork blocks, and its tracker runs the
     * asynchronous result checks.
     */
    public final TaskAwaiter awaiter;

    public AndroidXWorkScheduler(
        Context context,
        LogSource storage,
        NotificationStore clock,
        TaskAwaiter awaiter
    ) {
        this.context = context;
        this.storage = storage;
        this.clock = clock;
        this.awaiter = awaiter;
    }

    /**
     * All periods and flex windows are in seconds: refresh every hour, efficient update every 3
     * hours, fallback every 8 hours, flex 30 minutes.
     */
    private static final int PLOT_REFRESH = 60 * 60;
    public static final String PLOT_REFRESH_NAME = "Plot-Refresh";
    /**
     * These names are the unique work names and are also compared against the extra-work-name
     * value in handle.
     */
    public static final String PLOT_DWELL_CHECK = "Plot-Dwell-Check";
    public static final String PLOT_RETRY_DATAUPDATE = "Plot-Retry-Dataupdate";

    private static final int PLOT_EFFICIENT_DATAUPDATE = 3 * 60 * 60;
    private static final String PLOT_EFFICIENT_DATAUPDATE_NAME = "Plot-Efficient-Dataupdate";

    private static final int PLOT_FALLBACK_DATAUPDATE = 8 * 60 * 60;
    private static final String PLOT_FALLBACK_DATAUPDATE_NAME = "Plot-Fallback-Dataupdate";

    private static final int FLEX_INTERVAL = 30 * 60;

    @Override
    public void setInterval(long dwell_check_interval) {
        // Zero or a negative value cancels the pending dwell check. A positive value schedules one
        // run after that many seconds, replacing any pending run.
        if (dwell_check_interval <= 0) {
            try {
                observeWork(WorkManager.getInstance(context).cancelUniqueWork(PLOT_DWELL_CHECK), PLOT_DWELL_CHECK);
            } catch (final Exception ex) {
                PlotLog.logError(
                    context,
                    "AndroidXWorkScheduler",
                    "Failed to cancel task",
                    ex
                );
            }
        } else {
            enqueueOnce(
                WorkManager.getInstance(context), dwell_check_interval, NetworkType.NOT_REQUIRED, PLOT_DWELL_CHECK
            );
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (!enabled) {
            try {
                observeWork(
                    WorkManager.getInstance(context).cancelUniqueWork(PLOT_RETRY_DATAUPDATE),
                    PLOT_RETRY_DATAUPDATE
                );
            } catch (final Exception ex) {
                PlotLog.logError(
                    context,
                    "AndroidXWorkScheduler",
                    "Failed to cancel task",
                    ex
                );
            }
        } else {
            // Defaults to 0, so the first retry is scheduled with no delay.
            final int failures = (Integer) ((SettingsStore) storage)
                .getIntSetting("PLOT_NOTIFICATION_FAILURE_COUNT").orElse(0);
            // Wait one minute per failure so far
            final int interval = failures * 60;
            // For example, 3 recorded failures schedule the retry 180 s ahead, requiring a
            // connected network. Calling again before it runs replaces the job and restarts the
            // delay.
            enqueueOnce(
                WorkManager.getInstance(context), interval, NetworkType.CONNECTED, PLOT_RETRY_DATAUPDATE
            );
        }
    }

    @Override
    public void stop() {
        // Cancel all work scheduled by this scheduler
        WorkManager wm = WorkManager.getInstance(context);
        // Every request built by enqueuePeriodic and enqueueOnce carries this tag, so this cancels
        // all three periodic jobs and both one-time jobs.
        wm.cancelAllWorkByTag("plotwork");
    }

    @Override
    public void start() {

        final WorkManager wm = WorkManager.getInstance(context);
        // KEEP leaves an already scheduled job of the same name untouched, so repeated start calls
        // do not reset the periods. The efficient update additionally requires an unmetered
        // network and charging.
        enqueuePeriodic(
            wm,
            PLOT_EFFICIENT_DATAUPDATE,
            FLEX_INTERVAL,
            NetworkType.UNMETERED,
            true,
            PLOT_EFFICIENT_DATAUPDATE_NAME
        );
        enqueuePeriodic(
            wm,
            PLOT_FALLBACK_DATAUPDATE,
            FLEX_INTERVAL,
            NetworkType.CONNECTED,
            false,
            PLOT_FALLBACK_DATAUPDATE_NAME
        );
        // PLOT_REFRESH / 6 gives a 600 s flex window.
        enqueuePeriodic(
            wm,
            PLOT_REFRESH,
            PLOT_REFRESH / 6,
            NetworkType.NOT_REQUIRED,
            false,
            PLOT_REFRESH_NAME
        );
    }

    /**
     * Failures are only logged under the given work name; nothing is returned or rethrown.
     */
    public final void observeWork(Operation operation, final String workName) {
        ListenableFuture<Operation.State.SUCCESS> future = operation.getResult();
        ValueCallback<ListenableFuture<Operation.State.SUCCESS>> callback =
            new ValueCallback<ListenableFuture<Operation.State.SUCCESS>>() {
                @Override
                public void accept(ListenableFuture<Operation.State.SUCCESS> value) {
                    try {
                        value.get();
                    } catch (Exception ex) {
                        PlotLog.logError(
                            context,
                            "AndroidXWorkScheduler",
                            "Failed to register for: " + workName,
                            ex
                        );
                    }
                }
            };
        // Wait for the result directly when synchronous, else get notified through the tracker
        if (this.awaiter.synchronous) {
            try {
                // Blocks the calling thread until WorkManager has processed the operation. The
                // callback then reads the finished future again and logs any failure.
                future.get();
            } catch (Exception ex) {
                // The failure is reported by the callback
            } finally {
                callback.accept(future);
            }
        } else {
            // The listener goes through ExecutorAdapter, which queues a CallbackRunnable on the
            // awaiter's tracker instead of running it inline.
            future.addListener(
                new CallbackRunnable(this.awaiter, callback, future),
                new ExecutorAdapter(this.awaiter)
            );
        }
    }

    public final void enqueuePeriodic(
        WorkManager wm,
        long interval,
        long flex,
        NetworkType networkType,
        boolean isCharging,
        String name
    ) {
        WorkRequest.Builder<PeriodicWorkRequest.Builder, PeriodicWorkRequest> builder =
            new PeriodicWorkRequest.Builder(PlotWorker.class, interval, TimeUnit.SECONDS, flex, TimeUnit.SECONDS);

        Constraints constraints =
            new Constraints.Builder().setRequiredNetworkType(networkType).setRequiresCharging(isCharging).build();
        builder.setConstraints(constraints);
        builder.addTag("plotwork");
        builder.setInputData(new Data.Builder().putString("work-name", name).build());

        Operation operation = wm.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP, builder.build());
        observeWork(operation, name);
    }

    public final void enqueueOnce(
        WorkManager wm,
        long seconds,
        NetworkType networkType,
        String name
    ) {
        WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> builder =
            new OneTimeWorkRequest.Builder(PlotWorker.class);
        builder.setConstraints(new Constraints.Builder().setRequiredNetworkType(networkType).setRequiresCharging(false).build());
        builder.setInitialDelay(seconds, TimeUnit.SECONDS);
        builder.addTag("plotwork");
        builder.setInputData(new Data.Builder().putString("work-name", name).build());

        // REPLACE cancels a pending job of the same name, so a new call restarts the delay.
        Operation operation = wm.enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, builder.build());
        observeWork(operation, name);
    }

    @Override
    public void handle(Intent intent, CallCompletion completion) {
        // Trigger intents carry the job name in extra-work-name. A null or unknown name still
        // fetches and deletes a plot context but calls no listener method.
        if ("com.calravik.work-trigger".equals(intent.getAction())) {
            String workName = intent.getStringExtra("extra-work-name");
            Option<PlotContext> plotContext =
                clock.getNotificationsByType(TriggerType2.TRIGGER_JOB, AndroidXWorkScheduler.class);

            PlotLog.logDebug(
                context,
                plotContext,
                "AndroidXWorkScheduler",
                "Starting in background for task: %s",
                workName
            );

            // Increment the failure counter
            if (PLOT_RETRY_DATAUPDATE.equals(workName)) {
                // Each retry run adds one, which lengthens the next setEnabled(true) delay by 60
                // s.
                final int failureCount = (Integer) ((SettingsStore) storage)
                    .getIntSetting("PLOT_NOTIFICATION_FAILURE_COUNT").orElse(0);
                ((SettingsStore) storage).putInt("PLOT_NOTIFICATION_FAILURE_COUNT", failureCount + 1);
            }

            if (PLOT_EFFICIENT_DATAUPDATE_NAME.equals(workName) ||
                    PLOT_FALLBACK_DATAUPDATE_NAME.equals(workName) ||
                    PLOT_RETRY_DATAUPDATE.equals(workName)) {
                // After reporting, the fallback periodic job is enqueued again; under KEEP this
                // only takes effect when no job of that name exists.
                listener.onEnter(completion, plotContext);
                enqueuePeriodic(
                    WorkManager.getInstance(context),
                    PLOT_FALLBACK_DATAUPDATE,
                    FLEX_INTERVAL,
                    NetworkType.CONNECTED,
                    false,
                    PLOT_FALLBACK_DATAUPDATE_NAME
                );
            } else if (PLOT_REFRESH_NAME.equals(workName)) {
                // Refresh and dwell-check runs both report onExit.
                listener.onExit(completion, plotContext);
            } else if (PLOT_DWELL_CHECK.equals(workName)) {
                listener.onExit(completion, plotContext);
            }

            // Removes the context fetched above once the job has been dispatched.
            clock.deleteNotifications(plotContext);
        } else if ("com.calravik.work-initialize".equals(intent.getAction())) {
            // An initialize broadcast reschedules the periodic jobs, and KEEP leaves existing ones
            // as they are.
            start();
        }
    }

    @Override
    public Collection<String> getTags() {
        // Matches the two actions checked in handle.
        return Arrays.asList("com.calravik.work-trigger", "com.calravik.work-initialize");
    }
}
