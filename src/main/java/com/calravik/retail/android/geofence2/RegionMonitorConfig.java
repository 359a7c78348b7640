/*
 * Holds a region monitor's collaborators and numeric settings in final fields set once by the
 * constructor. Intervals arrive in milliseconds and are stored in whole seconds. A speed threshold
 * given in km/h is converted by a utility method and stored in radiusMeters. The centre
 * coordinates are stored as passed.
 */
package com.calravik.retail.android.geofence2;

import android.content.Context;

import com.calravik.retail.android.context.NotificationObserver;
import com.calravik.retail.android.core2.LogCloser;
import com.calravik.retail.android.core2.LogFormatter;
import com.calravik.retail.android.core2.LogLevelProvider;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.device.RegionLookup;
import com.calravik.retail.android.storage.NotificationRepository;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;

public final class RegionMonitorConfig implements NotificationObserver {
    public final Context context;
    public final NotificationRepository store;
    public final RegionLookup locationStore;
    public final LogFormatter geoCache;
    public final Clock regionLookup;
    public final LogCloser settings;
    public final LogLevelProvider provider;

    public final double radiusMeters;

    public final int minIntervalSec;
    public final int maxIntervalSec;

    /**
     * Stored exactly as passed, with no range check.
     */
    public final double latitude;
    public final double longitude;

    public RegionMonitorConfig(final Context context,
                               final LogLevelProvider provider,
                               final NotificationRepository store,
                               final RegionLookup locationStore,
                               final LogFormatter geoCache,
                               final Clock regionLookup,
                               final LogCloser settings,
                               final int minIntervalMs,
                               final int maxIntervalMs,
                               final double maxSpeedThresholdKmh,
                               final double latitude,
                               final double longitude) {
        this.provider = provider;
        this.context = context;
        this.store = store;
        this.locationStore = locationStore;
        this.geoCache = geoCache;
        this.regionLookup = regionLookup;
        this.settings = settings;

        // Integer division truncates, so 1500 ms becomes 1 s and 999 ms becomes 0, which means any
        // sub-second interval is stored as 0.
        this.minIntervalSec = minIntervalMs / 1000;
        this.maxIntervalSec = maxIntervalMs / 1000;

        this.latitude = latitude;
        this.longitude = longitude;

        // This field holds the value PlotUtils.kmhToMetersPerSecond returns for
        // maxSpeedThresholdKmh. It is not a distance derived from the coordinates.
        this.radiusMeters = PlotUtils.kmhToMetersPerSecond(maxSpeedThresholdKmh);
    }

}
