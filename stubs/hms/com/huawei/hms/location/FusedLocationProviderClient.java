/* Stand-in for Huawei Mobile Services (not served): called members only, answering as on a device without HMS. */
package com.huawei.hms.location;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

/**
 * Each call returns a failed task; the HMS client gets locations from HMS Core.
 */
public class FusedLocationProviderClient {
    public Task<Location> getLastLocation() {
        return Tasks.unavailable();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        return Tasks.unavailable();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        return Tasks.unavailable();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        return Tasks.unavailable();
    }

    public Task<Void> removeLocationUpdates(PendingIntent intent) {
        return Tasks.unavailable();
    }
}
