/*
 * Service connection that, once bound, records the binder on the given connection holder and puts
 * the service in the foreground with a sticky notification. The notification shows the event type
 * as its text. It also carries a close action that broadcasts "com.calravik.close-background" to
 * PlotBroadcastHandler within this app's package.
 */
package com.calravik.retail.android.context;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.device.StickyNotificationFactory;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;

public class BackgroundNotificationConnection implements ServiceConnection {
    public final StickyNotificationHandler store;
    public final StickyNotificationHandler.StickyNotificationConnection connectionHolder;
    public final String eventType;
    public final Option context;

    public BackgroundNotificationConnection(final StickyNotificationHandler store,
                                               final StickyNotificationHandler.StickyNotificationConnection connectionHolder,
                                               final String eventType,
                                               final Option context) {
        this.store = store;
        this.connectionHolder = connectionHolder;
        this.eventType = eventType;
        this.context = context;
    }

    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
        try {
            // Create notification to be displayed while the service runs

            final StickyNotificationHandler.ServiceBinder binder = (StickyNotificationHandler.ServiceBinder) service;

            // Saved on the holder so other code can reach the bound service and this connection
            // after binding.
            connectionHolder.serviceBinder = binder;
            connectionHolder.connection = this;

            final Intent intent =
                new Intent("com.calravik.close-background", null,
                    store.context, PlotBroadcastHandler.class);
            // Limits the broadcast to this app's own package.
            intent.setPackage(store.context.getPackageName());

            final StickyNotificationFactory factory = (StickyNotificationFactory) store.eventManager;
            // Request code 1009 with FLAG_UPDATE_CURRENT means a later call with an equal intent
            // reuses the same pending intent and replaces its extras instead of creating another
            // one.
            final PendingIntent closeIntent = PendingIntent.getBroadcast(factory.appContext.context, 1009, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            final Notification notification = factory.getStickyNotification(
                    EmptyOption.empty(),
                    new SomeOption<>(closeIntent),
                    eventType,
                    context);

            // Id 10002 keeps this notification separate from the emulator notification, which uses
            // 10001.
            binder.service.startForeground(10002, notification);
        } catch (final Exception ex) {
            // Any failure, including a binder that is not a ServiceBinder, is logged and
            // swallowed, and the service is then left out of the foreground.
            PlotLog.logError(store.context, "StickyNotification",
                "Failed to handle onServiceConnected for background process", ex);
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
        /* Unused */
    }
}
