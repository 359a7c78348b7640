/*
 * Service connection used for emulator testing. Once bound, it builds a sticky notification with a
 * fixed warning text and the factory's content intent, then puts the bound service in the
 * foreground with it. Unlike the background connection, it adds no close action and stores the
 * binder nowhere.
 */
package com.calravik.retail.android.context;

import android.app.Notification;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calravik.retail.android.device.StickyNotificationFactory;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;

public class EmulatorNotificationConnection implements ServiceConnection {
    public final StickyNotificationHandler store;
    public final Option contextHolder;

    public EmulatorNotificationConnection(final StickyNotificationHandler store,
                                          final Option contextHolder) {
        this.store = store;
        this.contextHolder = contextHolder;
    }

    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
        try {
            // Create notification to be displayed while the service runs

            final StickyNotificationFactory factory = (StickyNotificationFactory) store.eventManager;
            final String text = "You are using a emulator test (uses more battery)";

            // Passes the factory's content intent, an empty second pending intent and the stored
            // context option, in that order.
            final Notification notification = factory.getStickyNotification(
                    factory.getContentIntent(), EmptyOption.empty(), text, contextHolder);

            final StickyNotificationHandler.ServiceBinder binder = (StickyNotificationHandler.ServiceBinder) service;

            // Put this Service in a foreground state, so it won't be killed by the system
            binder.service.startForeground(10001, notification);
        } catch (final Exception ex) {
            // Exceptions, such as a binder that is not a ServiceBinder, are only logged, and the
            // service stays out of the foreground.
            PlotLog.logError(store.context, "StickyNotification",
                "Failed to handle onServiceConnected for emulator testing", ex);
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
        // Unused
    }
}
