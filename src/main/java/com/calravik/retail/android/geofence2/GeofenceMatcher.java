/*
 * Holds the geofence distance checks. isAccurateEnough decides whether a location fix is precise
 * enough for a notification's match range. isWithinRange turns the match range and the fix
 * accuracy into a padded radius and compares it with the distance. It takes the accuracy answer as
 * accurateEnough, so callers evaluate that first. The shown code only stores the other fields in
 * the constructor.
 */
package com.calravik.retail.android.geofence2;

import android.content.Context;

import com.calravik.retail.android.core2.LogRotation;
import com.calravik.retail.android.core2.LogCloser;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.monitoring.PerformanceMetrics;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.context.Bindable;
import com.calravik.retail.android.context.Marker;
import com.calravik.retail.android.context.NotificationMarker;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;

public final class GeofenceMatcher {
    public final LogRotation database;
    public final LogCloser regions;
    public final LogSource preferences;
    public final Marker notificationHandler;
    public final float maxAccuracy;
    public final PerformanceMetrics performanceMetrics;
    public final NotificationMarker notificationMarker;
    public final Bindable dwellingTracker;
    public final Context context;

    public GeofenceMatcher(LogRotation db, LogCloser regions, LogSource preferences,
                    Marker notificationHandler, float maxAccuracy,
                    PerformanceMetrics performanceMetrics, NotificationMarker notificationMarker, Bindable dwellingTracker, Context context) {
        this.database = db;
        this.regions = regions;
        this.context = context;
        this.preferences = preferences;
        this.notificationHandler = notificationHandler;
        this.maxAccuracy = maxAccuracy;
        this.performanceMetrics = performanceMetrics;
        this.notificationMarker = notificationMarker;
        this.dwellingTracker = dwellingTracker;
    }

    public final boolean isAccurateEnough(LocationWithAccuracy location, Notification2 geofence) {
        // True with no match range, with accuracy at most maxAccuracy, or with accuracy under
        // twice the range. For example, with range 100 and maxAccuracy 50, accuracy 150 passes
        // (150 < 200) and 250 fails.
        return geofence.matchRange.isEmpty() || location.accuracy <= maxAccuracy || location.accuracy < 2 * geofence.matchRange.get();
    }

    public final boolean isWithinRange(Notification2 geofence, LocationWithAccuracy location, boolean exit, boolean accurateEnough, Option<PlotContext> plotContext) {
        // Without a location or a match range no distance can be computed, so the notification
        // counts as in range.
        boolean lacksGeometry = geofence.location.isEmpty() || geofence.matchRange.isEmpty();
        if (lacksGeometry) {
            return true;
        }

        // A fix no worse than maxAccuracy adds no accuracy padding; a worse fix contributes its
        // full accuracy, used only for exit.
        double accuracyMatchRange = (location.accuracy <= maxAccuracy) ? 0 : location.accuracy;

        // The padding is a tenth of the match range, clamped to 50..250. Range 200 gives 50, so
        // the entry radius is 250; range 1000 gives 100, so the entry radius is 1100.
        double range = Math.max(Math.min(geofence.matchRange.get() / 10, 250), 50);

        // On exit, a poor fix can widen the padding. Range 1000 with accuracy 300 gives max(100,
        // 300) + 1000 = 1300, so an imprecise fix must be farther away to count as outside.
        double rangeExit = Math.max(range, accuracyMatchRange) + geofence.matchRange.get();
        double rangeEnter = range + geofence.matchRange.get();

        double attract = exit ? rangeExit : rangeEnter;

        // An imprecise fix blocks entry but never exit, because exit checks skip this test.
        if (!accurateEnough && !exit) {
            PlotLog.logDebug(context, plotContext, "GeofenceMatching", "Not calculating distance to %s since location is not accurate enough compared to the match range: %f (match range: %d)", geofence.getId(), location.accuracy, geofence.matchRange.orElse(0));
            return false;
        }

        // Compute and log the distance
        double distance = PlotUtils.distanceTo(location, geofence.location);
        if (exit) {
            PlotLog.logDebug(context, plotContext, "GeofenceMatching", "Distance to %s: %d (exit match range: %d)", geofence.getId(),
                    (int) distance, (int) attract);
        } else {
            PlotLog.logDebug(context, plotContext, "GeofenceMatching", "Distance to %s: %d (match range: %d)", geofence.getId(),
                    (int) distance, (int) attract);
        }

        boolean isWithinRange = distance <= attract;
        return isWithinRange;
    }
}
