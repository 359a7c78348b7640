package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.internal.bootstrap.PlotInstanceProvider;
import com.calravik.retail.android.internal.bootstrap.PlotRuntime;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.BroadcastLockFactory;
import com.calravik.retail.android.internal.util.LockFactory;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A broadcast receiver that receives broadcasts related to notifications that are about to be sent to the user.
 * You can subscribe to these events by extending this class instead of the {@link
 * BroadcastReceiver}.
 */
public abstract class NotificationFilterBroadcastReceiverAsync extends BroadcastReceiver {
    /** Single-thread executor that runs the filter tasks. */
    public static final ExecutorService executor = Executors.newFixedThreadPool(1);

    // Application context, exposed to subclasses through getContext().
    public Context context = null;

    /** Handles a batch of {@link FilterableNotification}s that are about to be sent. Implement this method in your
     * subclass to handle notification events (e.g. changing or removing notifications).
     * @param notifications The list of {@link FilterableNotification}s that are being handled.
     * @param callback When done with processing the notifications, call
     * {@link NotificationFilterCallback#passNotifications(List)} on this object.
     */
    public abstract void filterNotifications(List<FilterableNotification> notifications,
       NotificationFilterBroadcastReceiverAsync.NotificationFilterCallback callback);

    /**
     * Passed to filterNotifications. It holds the task so that passNotifications can reach the
     * batch built in run(), even after filterNotifications has returned.
     */
    public final class NotificationFilterCallback {
        public NotificationFilterBroadcastReceiverAsync.NotificationFilterTask task;

        public NotificationFilterCallback(NotificationFilterBroadcastReceiverAsync.NotificationFilterTask task) {
            this.task = task;
        }

        /**
         * Sends the given notifications.
         * @param notifications the list of filtered notifications (typically the original notifications the user passed into filterNotifications)
         */
        public final void passNotifications(List<FilterableNotification> notifications) {
            try {
                // task.batch is set in run() before filterNotifications is called. Failures while
                // sending are logged and never reach the subclass.
                task.batch.sendNotifications(notifications);
            } catch (Exception e) {
                PlotLog.logError(task.context, "NotificationFilterReceiverAsync", "Unhandled exception in NotificationFilter", e);
            }
        }
    }

    /** Extra key holding the id of a test broadcast. */
    public static final String TEST_ID = "testId";


    /** Returns the application context for this receiver. Use this to show
     * <code>Toast</code> messages to the user, or access the filesystem, for example.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Final, so subclasses implement filterNotifications instead. The task is queued on the shared
     * executor, and onReceive returns without waiting.
     */
    public final void onReceive(Context context, Intent intent) {
        int lockIndex;
        LockFactory lockProvider;
        try {
            this.context = context.getApplicationContext();
            // A missing or negative lockIndex means the broadcast is ignored without logging.
            lockIndex = intent.getIntExtra("lockIndex", -1);
            if (lockIndex < 0) {
                return;
            }

            // A failure before the lock is obtained is logged and the broadcast dropped. No
            // onStart has happened, so nothing needs completing.
            lockProvider = PlotInstanceProvider.getInstance(context);
        } catch (Exception e) {
            PlotLog.logError(context, "NotificationFilterReceiverAsync", "Unhandled exception in onReceive", e);
            return;
        }

        // This cast is outside both try blocks, so a ClassCastException here propagates out of
        // onReceive.
        BroadcastLockFactory broadcastLockFactory = (BroadcastLockFactory) lockProvider;
        try {
            // getLock may return null, and every later use checks for that. This onStart is
            // matched by the onComplete in NotificationFilterTask.run.
            CallCompletion wakeLock = broadcastLockFactory.getLock(lockIndex);
            if (wakeLock != null) {
                wakeLock.onStart("NotificationFilterReceiverAsync");
            }

            PlotRuntime.ContainerImpl runtime = (PlotRuntime.ContainerImpl) PlotRuntime.getInterface(context);

            NotificationStore session =
                    PlotRuntime.container.getLocationCollector();

            NotificationFilterBroadcastReceiverAsync.NotificationFilterTask task = new NotificationFilterBroadcastReceiverAsync.NotificationFilterTask(this.context, wakeLock, intent, session);
            // The executor has a single thread, so tasks run one at a time in submission order. A
            // filterNotifications that blocks delays every later broadcast.
            executor.submit(task);

        } catch (Exception e) {
            PlotLog.logError(context, "NotificationFilterReceiverAsync", "Unhandled exception in onReceive", e);
        }
    }

    /**
     * Runs one broadcast on the executor thread and completes the lock started in onReceive.
     */
    public class NotificationFilterTask implements Runnable {
        public Context context;
        public CallCompletion wakeLock;
        public Intent intent;
        public NotificationStore session;
        public NotificationFilterUtil.Batch batch;

        public NotificationFilterTask(final Context context, final CallCompletion wakeLock, final Intent intent,
                              NotificationStore session) {
            this.context = context;
            this.wakeLock = wakeLock;
            this.intent = intent;
            this.session = session;
        }

        @Override
        public void run() {
            try {
                try {
                    // An intent that is not a notification-filter broadcast is skipped, but the
                    // lock is still completed.
                    if (NotificationFilterUtil.isNotificationFilterBroadcastReceiverIntent(context, intent)) {
                        Plot.prepare(context);
                        Option<PlotContext> poi = session.parseIntent(intent);
                        batch = NotificationFilterUtil.createBatch(intent, context, poi, new SomeOption<>(session));
                        // The lock is completed when this call returns, not when passNotifications
                        // is called. Sending that happens later runs without it.
                        filterNotifications(batch.getNotifications(), new NotificationFilterBroadcastReceiverAsync.NotificationFilterCallback(this));

                    } else {
                        intent.getAction();
                    }

                } finally {
                    // Runs on success, on exception and for skipped intents, so each onStart gets
                    // exactly one onComplete.
                    if (wakeLock != null) {
                        wakeLock.onComplete("NotificationFilterReceiverAsync");
                    }
                }
            } catch(Exception e) {
                // Catches handler exceptions and failures in onComplete, keeping the executor
                // thread alive for later tasks.
                PlotLog.logError(context, "NotificationFilterReceiverAsync", "Unhandled exception in NotificationFilter", e);
            }
        }
    }

    // Test helpers

    /**
     * Create an intent that can be used to trigger the actual handling of the notifications.
     * @hide
     */
    public static Intent createTestFilterIntent(Context context, List<FilterableNotification> notifications) {
        String action = PlotUtils.packageQualifiedAction(context, "plot.FilterNotifications");
        Intent intent = new Intent(action);
        // A copy is made, so later changes to the caller's list do not affect the intent.
        ArrayList<FilterableNotification> notificationsList = new ArrayList<>(notifications);

        // Random id in 0..2147483646, used later to find this test's notifications in
        // testedNotifications.
        String testId = Integer.toString(random.nextInt(Integer.MAX_VALUE));

        intent.putExtra(TEST_ID, testId);

        // No lockIndex extra is set, so onReceive returns early if this intent is delivered to it
        // directly.
        intent.putParcelableArrayListExtra("notifications", notificationsList);

        return intent;
    }

    public static final Random random = new Random();

    /**
     * Keyed by the TEST_ID extra. Readers wait on lock, so a writer that stores under lock and
     * calls notifyAll wakes them early.
     */
    public static final Map<String, List<FilterableNotification>> testedNotifications = new HashMap<String, List<FilterableNotification>>(0);
    public static final Object lock = new Object();

    /**
     * Get the list of notifications that was passed to filterNotifications()
     * Note that the notification filter is called asynchronously,
     * so it may not be visible immediately. Therefore we poll it for a few seconds.
     * @hide
     */
    public static List<FilterableNotification> getTestedNotificationsForIntent(Intent intent) {
        // Waits about 3 seconds at most: three lookups, each followed by wait(1000), which
        // releases lock while waiting. Returns null if interrupted.
        synchronized (lock) {
            // Retries up to 3 times to grab the notifications for this intent.
            for (int i = 0; i < 3; i++) {
                List<FilterableNotification> triggers = testedNotifications.get(intent.getStringExtra(TEST_ID));
                if (triggers != null) {
                    return triggers;
                }
                try {
                    lock.wait(1000);
                } catch (InterruptedException e) {
                    // We got an exception. Just return null.
                    return null;
                }
            }
        }
        // A final lookup after the third wait. Returns null if nothing was stored for this id.
        return testedNotifications.get(intent.getStringExtra(TEST_ID));
    }
}
