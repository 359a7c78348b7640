/*
 * Continues a location request after the settings check by asking the fused provider for its last
 * location and registering requestCallback for live updates. Both tasks are awaited through the
 * dao's TaskAwaiter, and their results go to lastLocationCallback and registerCallback.
 */
package com.calravik.retail.android.geofence;

import android.location.Location;
import android.os.Looper;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.location.LocationSettingsResponse;
import com.calravik.retail.android.internal.util.ValueCallback;

public class LocationSettingsListener implements OnCompleteListener<LocationSettingsResponse> {


    public final HmsLocationDao.LocationRequestCallback requestCallback;
    public final ValueCallback<Task<Location>> lastLocationCallback;
    public final ValueCallback<Task<Void>> registerCallback;

    public LocationSettingsListener(HmsLocationDao.LocationRequestCallback requestCallback, ValueCallback<Task<Location>> lastLocationCallback, ValueCallback<Task<Void>> registerCallback) {
        this.requestCallback = requestCallback;
        this.lastLocationCallback = lastLocationCallback;
        this.registerCallback = registerCallback;
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public void onComplete(Task<LocationSettingsResponse> task) {
        HmsLocationDao dao = requestCallback.outer;
        // The settings task's result is not read, so both requests are made whether the check
        // passed or failed.
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(dao.context);
        dao.locationHandler.await(client.getLastLocation(), lastLocationCallback);
        // Updates arrive on the main looper; LocationRequestCallback then moves each batch onto
        // the executor thread.
        dao.locationHandler.await(client.requestLocationUpdates(requestCallback.request, requestCallback,
                Looper.getMainLooper()), registerCallback);
    }


}
