/*
 * A location callback bound to an owning service and an optional context. For each delivered
 * location, which may be empty, it logs the location with the current time through the owner's
 * event tracker. It then calls the owner's lock coordinator with the same context.
 */
package com.calravik.retail.android.geofence2;

import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.executor.LocationCallback2;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.optional.Option;

import java.util.Date;

/**
 * Logs a received location together with the current time, then releases the owner's lock
 * for the callback.
 */
public class TimestampedCallback implements LocationCallback2 {

    public final CommonMatchingService owner;
    public final Option<PlotContext> callback;

    public TimestampedCallback(final CommonMatchingService owner,
                               final Option<PlotContext> callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onLocation(final Option<LocationWithAccuracy> location) {
        // Stamped with the time this callback runs, not with any time carried by the location
        // itself.
        this.owner.eventTracker.logLocation(new Date(), location, this.callback);
        // Runs only after logging returns, so if logLocation throws this call is skipped.
        this.owner.lockCoordinator.deleteNotifications(this.callback);
    }
}
