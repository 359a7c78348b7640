/*
 * Holds the snapshot handed to match-run listeners in one of two shapes. The first constructor
 * always sets name and leaves notifications empty; the second leaves name empty and stores the
 * given notifications, which may themselves be empty. Both take the same location and five date
 * options and store them unchanged.
 */
package com.calravik.retail.android.state;

import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.NotificationStatus;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;

import java.util.Date;
import java.util.List;

/**
 * Container that contains all debug information to be displayed in the developer console.
 */
public final class MatchRunState {

    /**
     * Holds the message given to the first constructor, and is empty when the state is built from
     * a notification list.
     */
    public final Option<String> name;
    public final Option<List<NotificationStatus>> notifications;
    /**
     * Location option supplied by the caller; NearestNotificationsTask passes the last acquired
     * location here.
     */
    public final Option<LocationWithAccuracy> status;

    /**
     * Last match-run date for each region type: geofence, beacon and external.
     */
    public final Option<Date> geofenceDate;
    public final Option<Date> beaconDate;
    public final Option<Date> externalDate;

    /**
     * Times of the last full and quick data updates, each empty when the caller has none.
     */
    public final Option<Date> lastFullUpdate;
    public final Option<Date> lastQuickUpdate;

    public MatchRunState(String name, Option<LocationWithAccuracy> status,
            Option<Date> geofenceDate, Option<Date> beaconDate, Option<Date> externalDate,
            Option<Date> lastFullUpdate, Option<Date> lastQuickUpdate) {
        this.name = new SomeOption<>(name);
        //noinspection unchecked
        this.notifications = EmptyOption.empty();
        this.status = status;

        this.geofenceDate = geofenceDate;
        this.beaconDate = beaconDate;
        this.externalDate = externalDate;

        this.lastFullUpdate = lastFullUpdate;
        this.lastQuickUpdate = lastQuickUpdate;
    }

    public MatchRunState(Option<List<NotificationStatus>> notifications, Option<LocationWithAccuracy> status, Option<Date> geofenceDate, Option<Date> beaconDate, Option<Date> externalDate, Option<Date> lastFullUpdate, Option<Date> lastQuickUpdate) {
        //noinspection unchecked
        this.name = EmptyOption.empty();
        this.notifications = notifications;
        this.status = status;

        this.geofenceDate = geofenceDate;
        this.beaconDate = beaconDate;
        this.externalDate = externalDate;

        this.lastFullUpdate = lastFullUpdate;
        this.lastQuickUpdate = lastQuickUpdate;
    }
}
