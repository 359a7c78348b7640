/*
 * Base for a trigger that reacts to significant location changes; subclasses supply activate and
 * deactivate. onSignificantMovement compares a new fix with the stored notifications location. A
 * fix counts when no location is stored or the haversine distance exceeds 50. It then fetches the
 * notification contexts of the SLC trigger type for this subclass, passes them with the database
 * to the store's onSlc, and deletes them from the scheduler.
 */
package com.calravik.retail.android.executor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.geofence2.GeofenceMatchService;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.model.Location2;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TriggerType2;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.storage.SettingsStore;

public abstract class LocationTrigger implements IntentHandler {
    public final Context context;
    public final LogSource settings;
    public NotificationStore scheduler;
    /**
     * Must be set before a significant movement is handled, because it is cast to
     * GeofenceMatchService there.
     */
    public Store store;

    public abstract void activate(int minSignificantDistance, CallCompletion completion);

    public abstract void deactivate(CallCompletion completion);

    /**
     * Context, settings and scheduler are passed to checkNotNull. store is not set here.
     */
    public LocationTrigger(Context context, LogSource settings, NotificationStore scheduler) {
        PlotUtils.checkNotNull(context);
        PlotUtils.checkNotNull(settings);
        PlotUtils.checkNotNull(scheduler);
        this.context = context;
        this.settings = settings;
        this.scheduler = scheduler;
    }

    public void onSignificantMovement(Option<LocationWithAccuracy> location, CallCompletion callback, SQLiteDatabase db) {
        // An empty location does nothing. The callback is handed on only when movement is
        // significant; on the other paths it is not invoked here.
        if (!location.isEmpty()) {

            LocationWithAccuracy newLocation = location.get();

            Option<Location2> current = ((SettingsStore) settings).getNotificationsLocation();
            if (!current.isEmpty()) {
                current.get();
            }
            // Example: a new fix 30 from the stored point stays below 50 and is ignored, while one
            // 80 away counts as significant.
            boolean significantDistance = !current.isEmpty() && PlotUtils.haversineDistance(newLocation.latitude, newLocation.longitude, current.get().latitude, current.get().longitude) > 50;

            // With no stored location, any non-empty fix counts as significant.
            if (current.isEmpty() || significantDistance) {
                Option<PlotContext> contexts = scheduler.getNotificationsByType(TriggerType2.TRIGGER_SLC, this.getClass());
                PlotLog.logDebug(context, contexts, "SlcTrigger", "Detected significant movement - %.4f,%.4f (%d)", newLocation.latitude, newLocation.longitude, (int) newLocation.accuracy);
                ((GeofenceMatchService) store).onSlc(callback, db, contexts);
                // The contexts are deleted only after onSlc has been called with them.
                scheduler.deleteNotifications(contexts);
            } else {
                // This log call passes an empty context, unlike the significant-movement branch.
                PlotLog.logDebug(context, EmptyOption.empty(), "SlcTrigger",
                        "Ignoring SLC location update, movement not significant - %.4f,%.4f (%d)",
                        newLocation.latitude, newLocation.longitude, (int) newLocation.accuracy);
            }
        }
    }
}
