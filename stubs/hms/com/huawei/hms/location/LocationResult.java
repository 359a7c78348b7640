/* Stand-in for Huawei Mobile Services (not served): called members only, answering as on a device without HMS. */
package com.huawei.hms.location;

import android.content.Intent;
import android.location.Location;

import java.util.Collections;
import java.util.List;

/** Locations delivered in an intent; without HMS Core no intent carries any. */
public class LocationResult {
    public static boolean hasResult(Intent intent) {
        return false;
    }

    public static LocationResult extractResult(Intent intent) {
        return null;
    }

    public List<Location> getLocations() {
        return Collections.emptyList();
    }
}
