/* Stand-in for Huawei Mobile Services (not served): called members only, answering as on a device without HMS. */
package com.huawei.hms.location;

import android.app.PendingIntent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

public class GeofenceService {
    public Task<Void> createGeofenceList(GeofenceRequest request, PendingIntent intent) {
        return Tasks.unavailable();
    }

    public Task<Void> deleteGeofenceList(PendingIntent intent) {
        return Tasks.unavailable();
    }
}
