/*
 * Answers internal debug intents for listing nearby notifications, listing sent notifications and
 * geotriggers, and clearing those sent tables. handle() dispatches on the intent action: the
 * nearby list is delegated to a location request, the two sent lists are read from SQLite and
 * broadcast back to this app's package, and the clear actions empty a table without replying. The
 * database field must be a SentEventStore, since every branch but the first casts it.
 */
package com.calravik.retail.android.context;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.core2.LogCloser;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.core2.LogStatus;
import com.calravik.retail.android.executor.LocationRequester;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.storage.CursorReader;
import com.calravik.retail.android.storage.NotificationRepository;
import com.calravik.retail.android.storage.SentEventStore;
import com.calravik.retail.android.internal.util.LockFactory;
import com.calravik.retail.android.internal.util.LogSink;
import com.calravik.retail.android.internal.util.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class NotificationBroadcastHandler implements IntentHandler {

    public final NotificationRepository dataStore;
    public final LogSource notificationStore;
    public final LogSink notificationDispatcher;
    public final Tracker geotriggerDispatcher;
    public final LogStatus database;
    public final LocationRequester locationManager;
    public final LogCloser sentStore;
    public final Context context;

    public NotificationBroadcastHandler(Context context, NotificationRepository dataStore, LogSource notificationStore,
            LogSink notificationDispatcher, Tracker geotriggerDispatcher, LogStatus database,
            LocationRequester locationManager, LogCloser sentStore, LockFactory lockFactory) {
        super();
        this.context = context;
        this.dataStore = dataStore;
        this.notificationStore = notificationStore;
        this.notificationDispatcher = notificationDispatcher;
        this.geotriggerDispatcher = geotriggerDispatcher;
        this.database = database;
        this.locationManager = locationManager;
        this.sentStore = sentStore;
    }

    // Converts each notification into its geotrigger or filterable notification form.
    public static void fillResults(NotificationBroadcastHandler owner, Collection<? extends Notification2> notifications, Collection r, int timeoutOpen, int timeoutClose) {
        // Results are appended to r in the order of the input collection, and r is not cleared
        // first.
        for (Notification2 notification : notifications) {
            // The owner's dispatchers must be the matching factory types, or the cast throws on
            // the first notification of that kind. timeoutOpen and timeoutClose only reach
            // filterable notifications.
            r.add(notification.geotrigger ?
                    ((Geotrigger.GeotriggerFactory) owner.geotriggerDispatcher).create(notification, null)
                    : ((FilterableNotification.FilterableNotificationFactory) owner.notificationDispatcher).create(notification, null, timeoutOpen, timeoutClose)
            );
        }
    }

    /**
     * These are the only actions handle() recognises; an intent with any other action falls
     * through every branch and does nothing.
     */
    @Override
    public Collection<String> getTags() {
        return Arrays.asList(
                "com.calravik.internal.list_nearest_notifications",
                "com.calravik.internal.list_sent_notifications",
                "com.calravik.internal.list_sent_geotriggers",
                "com.calravik.internal.clear_sent_notifications",
                "com.calravik.internal.clear_sent_geotriggers"
        );
    }

    /**
     * Restricting the intent to this app's package keeps receivers in other apps from getting the
     * list, which travels under the extra "value".
     */
    public final void broadcastList(ArrayList<? extends Parcelable> events, String tag) {
        Intent response = new Intent(tag);
        response.setPackage(context.getPackageName());
        response.putParcelableArrayListExtra("value", events);
        context.sendBroadcast(response);
    }

    @Override
    public void handle(Intent intent, CallCompletion callback) {
        String action = intent.getAction();
        if ("com.calravik.internal.list_nearest_notifications".equals(action)) {
            // onStart is called before the location request, and the loader receives this handler
            // and the callback, with no location option supplied.
            callback.onStart("BasicTriggerInformation");

            this.locationManager.requestLocation(
                    new NearestNotificationsLoader(this, callback),
                    EmptyOption.empty()
            );
        } else if ("com.calravik.internal.list_sent_notifications".equals(action)) {
            // The cast and getDatabase run outside the try, so a failure there propagates instead
            // of producing an empty response.
            SQLiteDatabase db = ((SentEventStore) this.database).databaseHelper.getDatabase();
            ArrayList r;
            try {
                String[] cols = SentEventStore.NOTIFICATION_COLUMNS;

                // Rows are ordered by date_sent ascending, the SQL default direction.
                Cursor results = db.query(
                        "notification_sent", cols,
                        null, null, null, null, "date_sent"
                );

                try {
                    CursorReader reader = new CursorReader(cols, results);
                    r = reader.mapRows(new SentEventStore.SentNotificationMapper());
                } finally {
                    results.close();
                }
            } catch (Exception e) {
                String message = e.getMessage();
                // An exception while querying or mapping is replaced by an empty list, so the
                // response broadcast still goes out.
                r = new ArrayList<>(0);
            }
            this.broadcastList(r, "com.calravik.internal.list_sent_notifications_response");
        } else if ("com.calravik.internal.list_sent_geotriggers".equals(action)) {
            // Mirrors the sent-notification branch but reads geotrigger_sent with its own columns
            // and mapper, replying on the geotrigger response action.
            SQLiteDatabase db = ((SentEventStore) this.database).databaseHelper.getDatabase();
            ArrayList r;
            try {
                String[] cols = SentEventStore.GEOTRIGGER_COLUMNS;

                Cursor results = db.query(
                        "geotrigger_sent", cols,
                        null, null, null, null, "date_sent"
                );

                try {
                    CursorReader reader = new CursorReader(cols, results);
                    r = reader.mapRows(new SentEventStore.SentGeotriggerMapper());
                } finally {
                    results.close();
                }
            } catch (Exception e) {
                String message = e.getMessage();
                r = new ArrayList<>(0);
            }
            this.broadcastList(r, "com.calravik.internal.list_sent_geotriggers_response");
        } else if ("com.calravik.internal.clear_sent_notifications".equals(action)) {
            ((SentEventStore) this.database).clearTable("notification_sent");
        } else if ("com.calravik.internal.clear_sent_geotriggers".equals(action)) {
            ((SentEventStore) this.database).clearTable("geotrigger_sent");
        }
    }
}
