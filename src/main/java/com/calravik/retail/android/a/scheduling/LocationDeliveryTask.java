/*
 * Carries one fix from a LocationUpdateListener to that listener's LocationWaiter. cancel() adds
 * the fix as a one-element list, or drops it when the listener has no waiter yet, and logs any
 * exception instead of throwing.
 */
package com.calravik.retail.android.a.scheduling;

import android.location.Location;

import com.calravik.retail.android.context.Cancellable;
import com.calravik.retail.android.executor.LocationCallback2;
import com.calravik.retail.android.internal.util.PlotLog;

import java.util.Collections;

public class LocationDeliveryTask implements Cancellable {

    public final FallbackLocationDao.LocationUpdateListener listener;
    public final Location location;

    public LocationDeliveryTask(FallbackLocationDao.LocationUpdateListener listener, Location location) {
        this.listener = listener;
        this.location = location;
    }

    @Override
    public void cancel() {
        try {
            FallbackLocationDao.LocationUpdateListener listener = this.listener;
            Location location = this.location;
            // Read when the task runs, not when it was queued, so a waiter assigned after queuing
            // is still reached.
            LocationCallback2.LocationWaiter callback = listener.callback;
            if (callback != null) {
                callback.addLocations(Collections.singletonList(location));
            }
        } catch (Exception e) {
            // Logged under the DAO's tag, so these errors sit with the DAO's own messages.
            PlotLog.logError(listener.outer.context, "FallbackLocationDao", "Unexpected error after location change", e);
        }
    }

}
