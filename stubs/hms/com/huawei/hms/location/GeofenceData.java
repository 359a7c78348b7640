/* Stand-in for Huawei Mobile Services (not served): called members only, answering as on a device without HMS. */
package com.huawei.hms.location;

import android.content.Intent;

import java.util.Collections;
import java.util.List;

/** A geofence event read from an intent; without HMS Core every read fails. */
public class GeofenceData {
    public static GeofenceData getDataFromIntent(Intent intent) {
        return new GeofenceData();
    }

    public boolean isFailure() {
        return true;
    }

    /** Geofence service not available. */
    public int getErrorCode() {
        return 10200;
    }

    public int getConversion() {
        return -1;
    }

    public List<Geofence> getConvertingGeofenceList() {
        return Collections.emptyList();
    }
}
