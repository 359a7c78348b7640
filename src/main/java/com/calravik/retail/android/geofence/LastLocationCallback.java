/*
 * Feeds the provider's last known location into the request's LocationWaiter when the lookup
 * succeeds. When it fails, it logs a warning with the exception text and leaves the waiter to rely
 * on the live fixes requested alongside it.
 */
package com.calravik.retail.android.geofence;

import android.location.Location;

import com.huawei.hmf.tasks.Task;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;

public class LastLocationCallback implements ValueCallback<Task<Location>> {
    public final HmsLocationDao.LocationRequestCallback callback;

	public LastLocationCallback(HmsLocationDao.LocationRequestCallback callback) {
		this.callback = callback;
	}

	@Override
	public void accept(Task<android.location.Location> task) {
		if(task.isSuccessful()) {
			callback.callback.addLocation(task.getResult());
		} else {
			String msg = PlotUtils.safeToString(task.getException());
			PlotLog.logWarning(callback.outer.context, "HmsLocationDao", "Failed to determine last location: %s", msg);
		}
	}
}
