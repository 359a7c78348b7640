package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.internal.bootstrap.PlotInstanceProvider;
import com.calravik.retail.android.internal.bootstrap.PlotRuntime;
import com.calravik.retail.android.internal.util.BroadcastLockFactory;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;

import java.util.List;

/**
 * A broadcast receiver that receives the notifications that are about to be sent to the user,
 * and returns those to show. Extend it and declare it for the action PACKAGE.plot.FilterNotifications.
 */
public abstract class NotificationFilterBroadcastReceiver extends BroadcastReceiver {
    // Application context, exposed to subclasses through getContext().
    public Context context = null;

    /**
     * Handles a batch of notifications that are about to be sent.
     * @return the notifications to show, changed or not
     */
    public abstract List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications);

    public Context getContext() {
        return context;
    }

    /** Runs the filter at once and hands the result back, holding the SDK's lock meanwhile. */
    @Override
    public final void onReceive(Context context, Intent intent) {
        this.context = context.getApplicationContext();
        int lockIndex = intent.getIntExtra("lockIndex", -1);
        if (lockIndex < 0) {
            return;
        }
        CallCompletion wakeLock = ((BroadcastLockFactory) PlotInstanceProvider.getInstance(context)).getLock(lockIndex);
        if (wakeLock != null) {
            wakeLock.onStart("NotificationFilterReceiver");
        }
        try {
            if (NotificationFilterUtil.isNotificationFilterBroadcastReceiverIntent(this.context, intent)) {
                Plot.prepare(this.context);
                PlotRuntime.getInterface(this.context);
                NotificationStore session = PlotRuntime.container.getLocationCollector();
                Option<PlotContext> poi = session.parseIntent(intent);
                NotificationFilterUtil.Batch batch = NotificationFilterUtil.createBatch(intent, this.context, poi, new SomeOption<>(session));
                batch.sendNotifications(filterNotifications(batch.getNotifications()));
            }
        } catch (Exception e) {
            PlotLog.logError(this.context, "NotificationFilterReceiver", "Unhandled exception in NotificationFilter", e);
        } finally {
            if (wakeLock != null) {
                wakeLock.onComplete("NotificationFilterReceiver");
            }
        }
    }
}
