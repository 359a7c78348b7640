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

/**
 * A broadcast receiver that receives broadcasts related to the triggering of {@link Geotrigger}s.
 * You can subscribe to these events by extending this class instead of the {@link
 * BroadcastReceiver}.
 */
public abstract class GeotriggerHandlerBroadcastReceiverAsync extends BroadcastReceiver {
    // Application context, exposed to subclasses through getContext().
    public Context context = null;

    /** Handles a batch of {@link Geotrigger}s that have fired. Implement this method in your
     * subclass to handle geotrigger events (e.g. showing notifications to the user).
     * @param geotriggers The list of {@link Geotrigger}s that are being handled.
     * @param callback When done showing all required notifications (or displaying all other content), call
     * {@link GeotriggerHandlerCallback#passGeotriggers(List)} on this object.
     */
    public abstract void handleGeotriggers(List<Geotrigger> geotriggers,
       GeotriggerHandlerBroadcastReceiverAsync.GeotriggerHandlerCallback callback);

    /**
     * Passed to handleGeotriggers. It holds the task so that passGeotriggers can reach the batch
     * built in run(), possibly from another thread after handleGeotriggers has returned.
     */
    public final class GeotriggerHandlerCallback {
        public GeotriggerHandlerBroadcastReceiverAsync.GeotriggerTask task;

        public GeotriggerHandlerCallback(GeotriggerHandlerBroadcastReceiverAsync.GeotriggerTask task) {
            this.task = task;
        }

        /**
         * Marks the given geotriggers as handled.
         * @param geotriggers the original list of geotriggers the user passed into handleGeotriggers
         */
        public final void passGeotriggers(List<Geotrigger> geotriggers) {
            try {
                // task.batch is assigned in run() before handleGeotriggers is called, so a
                // callback received there always sees a batch. Any failure is logged here and
                // never reaches the subclass.
                task.batch.markGeotriggersHandled(geotriggers);
            } catch (Exception e) {
                PlotLog.logError(task.context, "GeotriggerHandlerReceiverAsync", "Unhandled exception in GeotriggerHandlerAsync", e);
            }
        }
    }


    /** Returns the application context for this receiver. Use this to show
     * <code>Toast</code> messages to the user, or access the filesystem, for example.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Final, so subclasses implement handleGeotriggers instead. The work runs on a new thread, and
     * onReceive returns without waiting for the handler.
     */
    public final void onReceive(Context context, Intent intent) {
        int lockIndex;
        LockFactory lockProvider;
        try {
            this.context = context.getApplicationContext();
            // A missing or negative lockIndex means the broadcast is ignored silently. The default
            // of -1 covers intents with no such extra.
            lockIndex = intent.getIntExtra("lockIndex", -1);
            if (lockIndex < 0) {
                return;
            }

            // A failure before the lock is obtained is logged and the broadcast dropped. No
            // onStart has happened yet, so there is nothing to complete.
            lockProvider = PlotInstanceProvider.getInstance(context);
        } catch (Exception e) {
            PlotLog.logError(context, "GeotriggerHandlerReceiverAsync",
                    "Unhandled exception in onReceive", e);
            return;
        }

        // This cast sits outside both try blocks, so a ClassCastException here leaves onReceive.
        BroadcastLockFactory broadcastLockFactory = (BroadcastLockFactory) lockProvider;
        try {
            // getLock may return null, and every later use of wakeLock checks for that. This
            // onStart is matched by the onComplete in GeotriggerTask.run.
            CallCompletion wakeLock = broadcastLockFactory.getLock(lockIndex);
            if (wakeLock != null) {
                wakeLock.onStart("GeotriggerHandlerReceiverAsync");
            }

            PlotRuntime.ContainerImpl runtime = (PlotRuntime.ContainerImpl) PlotRuntime.getInterface(context);

            NotificationStore session =
                    PlotRuntime.container.getLocationCollector();

            new Thread(new GeotriggerHandlerBroadcastReceiverAsync.GeotriggerTask(this.context, wakeLock, intent, session)).start();

        } catch (Exception e) {
            PlotLog.logError(context, "GeotriggerHandlerReceiverAsync",
                    "Unhandled exception in onReceive", e);
        }
    }

    /**
     * Handles one broadcast on its own thread, and owns completing the lock started in onReceive.
     */
    public class GeotriggerTask implements Runnable {
        public Context context;
        public CallCompletion wakeLock;
        public Intent intent;
        public NotificationStore session;
        public GeotriggerHandlerUtil.Batch batch;

        public GeotriggerTask(final Context context, final CallCompletion wakeLock, final Intent intent,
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
                    // An intent that is not a geotrigger-handler broadcast is skipped, but the
                    // finally block still completes the lock.
                    if (GeotriggerHandlerUtil.isGeotriggerHandlerBroadcastReceiverIntent(context, intent)) {
                        Plot.prepare(context);
                        Option<PlotContext> poi = session.parseIntent(intent);
                        batch = GeotriggerHandlerUtil.createBatch(intent, context, poi, new SomeOption<>(session));
                        // The lock is completed as soon as this call returns, not when
                        // passGeotriggers is called. Work the subclass continues after returning
                        // runs without it.
                        handleGeotriggers(batch.getGeotriggers(), new GeotriggerHandlerBroadcastReceiverAsync.GeotriggerHandlerCallback(this));

                    } else {
                        intent.getAction();
                    }

                } finally {
                    // Runs on success, on exception and for skipped intents, so each onStart gets
                    // exactly one onComplete.
                    if (wakeLock != null) {
                        wakeLock.onComplete("GeotriggerHandlerReceiverAsync");
                    }
                }
            } catch(Exception e) {
                    // Catches handler exceptions and failures in onComplete, so nothing escapes
                    // the thread.
                    PlotLog.logError(context, "GeotriggerHandlerReceiverAsync", "Unhandled exception in GeotriggerHandlerAsync", e);
            }
        }
    }

    // Test helpers

    /**
     * Create an intent that can be used to trigger the actual handling of the geotriggers.
     * @hide
     */
    public static Intent createTestHandlerIntent(Context context, List<Geotrigger> triggers) {
        String action = PlotUtils.packageQualifiedAction(context, "plot.HandleGeotriggers");
        Intent intent = new Intent(action);
        ArrayList<Geotrigger> triggerList = new ArrayList<Geotrigger>(triggers.size());
        for (Geotrigger e: triggers) {
            triggerList.add(e);
        }

        // Random id in 0..2147483646. The test later looks up its triggers in testedGeotriggers
        // under this id.
        String testId = Integer.toString(random.nextInt(Integer.MAX_VALUE));

        intent.putExtra("testId", testId);

        // No lockIndex extra is set, so onReceive returns early if this intent is delivered to it
        // directly.
        intent.putParcelableArrayListExtra("geotriggers", triggerList);

        return intent;
    }

    public static final Random random = new Random();

    /**
     * Keyed by the testId extra. Readers wait on lock, so a writer that stores under lock and
     * calls notifyAll wakes them before the one-second timeout.
     */
    public static final Map<String, List<Geotrigger>> testedGeotriggers = new HashMap<String, List<Geotrigger>>(0);
    public static final Object lock = new Object();

    /**
     * Get the list of geotriggers that was passed to handleGeotriggers()
     * Note that the geotrigger handler is called asynchronously,
     * so it may not be visible immediately. Therefore we poll it for a few seconds.
     * @hide
     */
    public static List<Geotrigger> getTestedGeotriggersForIntent(Intent intent) {
        // Waits about 3 seconds at most: three lookups, each followed by wait(1000), which
        // releases lock while waiting. Returns null if interrupted.
        synchronized (lock) {
            // Retries up to 3 times to grab the triggers for this intent.
            for (int i = 0; i < 3; i++) {
                List<Geotrigger> triggers = testedGeotriggers.get(intent.getStringExtra("testId"));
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
        // A final lookup after the third wait, so a list stored during that wait is still found.
        // Returns null if it is still absent.
        return testedGeotriggers.get(intent.getStringExtra("testId"));
    }
}
