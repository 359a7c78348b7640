/*
 * Callback for one optional location result, plus a waiter that gathers fixes until one is
 * accurate enough or a delay expires. At construction, LocationWaiter schedules its updateListener
 * on the runner. When that fires, or when addLocations sees a fix within the calculator's accuracy
 * threshold, deliver hands over the best batch fix, falling back to the best single fix, and then
 * runs onDone. current is fed by addLocations and previous by addLocation; each is only replaced
 * by a fix no less accurate than the one it holds.
 */
package com.calravik.retail.android.executor;

import android.location.Location;

import com.calravik.retail.android.context.Cancellable;
import com.calravik.retail.android.context.CancelCallbackTask;
import com.calravik.retail.android.context.DatabaseThreadRunner;
import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;

import java.util.Collections;
import java.util.List;

public interface LocationCallback2 {
    void onLocation(Option<LocationWithAccuracy> locationWithAccuracy);

    final class LocationWaiter {

        /**
         * Timeout task. When it runs, it delivers whatever fix has been gathered so far.
         */
        public final Cancellable updateListener = new Cancellable() {
            @Override
            public void cancel() {
                deliver();
            }
        };
        public final Object lock = new Object();
        public final LocationCalculator calculator;
        public LocationCallback2 callback;
        public Runnable onDone;
        public final BroadcastMarker provider;

        public LocationWaiter(LocationCalculator calculator, BroadcastMarker provider, LocationCallback2 callback, Runnable onDone, int delayMs) {
            PlotUtils.checkNotNull(calculator);
            PlotUtils.checkNotNull(callback);
            PlotUtils.checkNotNull(onDone);
            this.calculator = calculator;
            this.callback = callback;
            this.onDone = onDone;
            this.provider = provider;
            ((DatabaseThreadRunner) provider).enqueueDelayed(updateListener, delayMs);
        }

        /**
         * Best fix from batch updates. previous, below, holds the best single fix and is only used
         * when this is empty.
         */
        public Option<LocationWithAccuracy> current = EmptyOption.empty();
        public Option<LocationWithAccuracy> previous = EmptyOption.empty();

        public void deliver() {
            if (callback == null) {
                return;
            }
            DatabaseThreadRunner runner = (DatabaseThreadRunner) provider;
            // Posts a CancelCallbackTask for the timeout listener before handing off the result.
            // If the timer still calls deliver later, it returns early because callback is then
            // null.
            runner.post(new CancelCallbackTask(runner, updateListener));
            LocationCallback2 callbackToCall;
            Runnable done;
            // Callback and onDone are taken and nulled under the lock, so if two paths reach this
            // point together only one gets non-null values and the result is delivered once.
            synchronized (lock) {
                callbackToCall = callback;
                callback = null;
                done = onDone;
                onDone = null;
            }
            if (callbackToCall != null) {
                callbackToCall.onLocation(current.or(previous));
            }
            if (done != null) {
                done.run();
            }
        }

        public void addLocation(Location location) {
            if (location == null) {
                return;
            }

            // The stored accuracy is the limit, so a new single fix replaces previous only if its
            // radius is no larger; with nothing stored the limit is Float.MAX_VALUE. If the
            // calculator rejects the fix as stale or too inaccurate, or() keeps the old value.
            previous = calculator.pickBestLocation(Collections.singletonList(location), previous.isEmpty() ? Float.MAX_VALUE : previous.get().accuracy).or(previous);
        }

        public void addLocations(List<Location> locations) {
            // After delivery, later batches are ignored.
            if (callback == null) {
                return;
            }

            PlotUtils.collectionToString(locations);

            current = calculator.pickBestLocation(locations, current.isEmpty() ? Float.MAX_VALUE : current.get().accuracy).or(current);

            // Example: with an accuracy threshold of 20, a best fix of 15 delivers at once. A best
            // fix of 35 is kept and waits for a better batch or the timeout.
            if (!current.isEmpty() && current.get().accuracy <= calculator.accuracyThreshold) {
                float requiredAccuracy = current.get().accuracy;
                deliver();
            }
        }
    }
}
