/*
 * Logs a warning when registering for location updates fails; success needs no action here because
 * fixes arrive through LocationRequestCallback.
 */
package com.calravik.retail.android.geofence;

import com.huawei.hmf.tasks.Task;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;

public class RegisterLocationCallback implements ValueCallback<Task<Void>> {

    public final HmsLocationDao.LocationRequestCallback callback;

    public RegisterLocationCallback(HmsLocationDao.LocationRequestCallback callback) {
		this.callback = callback;
	}
    
	@Override
	public void accept(Task<Void> task) {
        // A failed task without an exception is not logged, so that kind of failure leaves no
        // trace.
        if(!task.isSuccessful() && task.getException() != null) {
        	String msg = PlotUtils.safeToString(task.getException());
        	PlotLog.logWarning(callback.outer.context, "HmsLocationDao", "Failed to register for locations: %s", msg);
        }
	}
}
