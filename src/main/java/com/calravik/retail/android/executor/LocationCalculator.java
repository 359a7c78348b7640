/*
 * Picks the most accurate usable fix from a set of platform locations. It drops null entries,
 * fixes older than the maximum age (unless age is ignored) and fixes whose accuracy radius exceeds
 * the caller's limit. The survivor with the smallest radius is returned as a LocationWithAccuracy,
 * or empty when none survives.
 */
package com.calravik.retail.android.executor;

import android.location.Location;

import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;

import java.util.Collection;

public final class LocationCalculator {
    public final Clock clock;
    public final boolean ignoreAge;
    public final int accuracyThreshold;
    public final int maxAgeMillis;

    public LocationCalculator(Clock clock, boolean ignoreAge, int accuracyThreshold, int maxAgeMillis) {
        this.clock = clock;
        this.ignoreAge = ignoreAge;
        this.accuracyThreshold = accuracyThreshold;
        this.maxAgeMillis = maxAgeMillis;
    }

    public final Option<LocationWithAccuracy> pickBestLocation(Collection<Location> locs, float minAccuracy) {
        if (locs.isEmpty()) return EmptyOption.empty();

        // Age is the absolute difference from the injected clock's UTC time, so a fix stamped more
        // than the maximum age in the future is also rejected.
        long now = clock.utcCalendar().getTimeInMillis();
        Location bestLoc = null;
        for (Location loc : locs) {
            if (loc == null) {
                continue;
            }
            long age = Math.abs(loc.getTime() - now);
            if (!ignoreAge && age > maxAgeMillis) {
                // too old, skipped
            } else if (loc.getAccuracy() > minAccuracy) {
                // not accurate enough, skipped
            } else if (bestLoc == null || bestLoc.getAccuracy() > loc.getAccuracy()) {
                // A smaller accuracy radius is better, and the strict comparison keeps the earlier
                // fix on ties. Example: radii 30, 12, 12 with a limit of 50 keep the first 12.
                bestLoc = loc;
            }
        }

        // Empty when the input was empty or every entry was null, stale or too inaccurate.
        if (bestLoc == null) {
            return EmptyOption.empty();
        } else {
            LocationWithAccuracy locationWithAccuracy = new LocationWithAccuracy(bestLoc.getLatitude(), bestLoc.getLongitude(), bestLoc.getAccuracy());
            return new SomeOption<>(locationWithAccuracy);
        }
    }
}
