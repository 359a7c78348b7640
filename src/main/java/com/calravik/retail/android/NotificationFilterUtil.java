/*
 * Turns the filter broadcast's notification list into a Batch and passes the app's choice back to
 * the SDK. isNotificationFilterBroadcastReceiverIntent recognizes the broadcast. createBatch
 * unpacks it along with the caller's plotContext and session. The app reads getNotifications and
 * then calls sendNotifications with the ones to keep, which packs both lists into one intent for
 * the session and for PlotUtils.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the batch of notifications offered to the app's filter receiver, and hands the ones it
 * keeps back to the SDK to be shown.
 */
public final class NotificationFilterUtil {
    private NotificationFilterUtil() {
    }

    public static boolean isNotificationFilterBroadcastReceiverIntent(Context context, Intent intent) {
        // Matches only when the intent's action equals the name PlotUtils.packageQualifiedAction
        // builds from this context and plot.FilterNotifications. A null action gives false.
        return PlotUtils.packageQualifiedAction(context, "plot.FilterNotifications").equals(intent.getAction());
    }

    public static Batch createBatch(Intent intent, Context context, Option<PlotContext> plotContext,
                                    Option<NotificationStore> session) {
        // The extras need a class loader that knows FilterableNotification, or reading the
        // parcelable list can fail.
        intent.setExtrasClassLoader(FilterableNotification.class.getClassLoader());
        ArrayList<FilterableNotification> notifications = intent.getParcelableArrayListExtra("notifications");
        // A missing extra becomes an empty list, so a Batch built here never holds null
        // notifications.
        return new Batch(context, notifications == null ? new ArrayList<FilterableNotification>() : notifications,
                plotContext, session);
    }

    public static final class Batch {
        public final Context context;
        public final ArrayList<FilterableNotification> notifications;
        public final Option<PlotContext> plotContext;
        public final Option<NotificationStore> session;

        public Batch(Context context, ArrayList<FilterableNotification> notifications,
                     Option<PlotContext> plotContext, Option<NotificationStore> session) {
            this.context = context;
            this.notifications = notifications;
            this.plotContext = plotContext;
            this.session = session;
        }

        public List<FilterableNotification> getNotifications() {
            // A copy, so the caller can drop items without changing the full list later sent as
            // notificationsAll.
            return new ArrayList<>(notifications);
        }

        /** Asks the SDK to show the selected notifications; the others count as filtered out. */
        public void sendNotifications(List<FilterableNotification> selected) {
            Intent intent = new Intent("com.calravik.internal.showNotifications", null, context, PlotBroadcastHandler.class);
            intent.putParcelableArrayListExtra("notificationsSelected",
                    new ArrayList<>(selected == null ? new ArrayList<FilterableNotification>() : selected));
            intent.putParcelableArrayListExtra("notificationsAll", notifications);
            // The session, when present, gets the intent before PlotUtils handles it under the
            // NotificationFilter tag.
            if (session.isPresent()) {
                session.get().handleIntent(intent, plotContext);
            }
            PlotUtils.handleBroadcastIntent("NotificationFilter", context, intent);
        }
    }
}
