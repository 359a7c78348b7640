/*
 * Stores a notification-matching service's collaborators and provides a check of one notification
 * against a collection of beacons by major and minor ids. The constructor only stores references.
 * The matching check reads none of these fields and uses only its two arguments.
 */
package com.calravik.retail.android.geofence2;

import android.content.Context;

import com.calravik.retail.android.context.Bindable;
import com.calravik.retail.android.context.Marker;
import com.calravik.retail.android.context.NotificationMarker;
import com.calravik.retail.android.context.Service2;
import com.calravik.retail.android.core2.LogCloser;
import com.calravik.retail.android.model.Beacon;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.monitoring.PerformanceMetrics;
import com.calravik.retail.android.storage.NotificationRepository;

import java.util.Collection;

/**
 * Matches notifications against beacons.
 */
public class BeaconMatcher2 implements Service2 {

    public final NotificationRepository store;
    public final LogCloser database;
    public final Context context;
    public final NotificationMarker logger;
    public final Marker settings;
    public final Bindable filter;
    public final PerformanceMetrics locationStore;

    public BeaconMatcher2(final NotificationRepository store, final LogCloser database,
                          final Marker settings, final Context context,
                          final Bindable filter, final PerformanceMetrics locationStore,
                          final NotificationMarker logger) {
        this.store = store;
        this.database = database;
        this.context = context;
        this.settings = settings;
        this.filter = filter;
        this.locationStore = locationStore;
        this.logger = logger;
    }

    /**
     * Returns true if the notification has a major id equal to that of one of the given beacons,
     * and its minor id is either unset or equal to that beacon's minor.
     */
    public final boolean matchesFilter(final Notification2 n, final Collection<Beacon> beaconRegions) {
        for (final Beacon beacon : beaconRegions) {
            final int major = beacon.major;
            final int minor = beacon.minor;

            // A notification with no major id is skipped for every beacon and so always yields
            // false.
            if (n.majorId.isEmpty() || n.majorId.get() != major) {
                continue;
            }


            // An unset minor is a wildcard: major 5 with no minor matches beacon (5, 2). Major 5
            // with minor 3 skips (5, 2), keeps scanning and matches a later (5, 3).
            if (n.minorId.isEmpty() || n.minorId.get() == minor) {
                return true;
            }
        }
        // Also the result for an empty beacon collection.
        return false;
    }
}
