/* Stand-in for Google Play services Awareness (not served): called members only, answering as on a device without Play services. */
package com.google.android.gms.awareness.fence;

import java.util.Collections;

/** A circle that fires when the device enters or leaves it. */
public final class LocationFence extends AwarenessFence {
    public final double latitude;
    public final double longitude;
    public final double radius;
    public final boolean entering;

    LocationFence(double latitude, double longitude, double radius, boolean entering) {
        super(Collections.<AwarenessFence>emptyList());
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.entering = entering;
    }

    public static AwarenessFence entering(double latitude, double longitude, double radius) {
        return new LocationFence(latitude, longitude, radius, true);
    }

    public static AwarenessFence exiting(double latitude, double longitude, double radius) {
        return new LocationFence(latitude, longitude, radius, false);
    }
}
