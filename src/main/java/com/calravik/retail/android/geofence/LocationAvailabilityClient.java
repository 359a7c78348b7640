/*
 * Reports the app's location permission level by querying the permission helper and passing a
 * LocationPermission value to the callback.
 */
package com.calravik.retail.android.geofence;

import android.content.Context;

import com.calravik.retail.android.executor.LocationPermission;
import com.calravik.retail.android.executor.PermissionObserver;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PermissionHelper;
import com.calravik.retail.android.internal.util.PermissionProvider;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;

public final class LocationAvailabilityClient implements PermissionObserver {

	public final Context context;
	public final PermissionProvider permissionProvider;

	public LocationAvailabilityClient(Context context, PermissionProvider permissionProvider) {
		PlotUtils.checkNotNull(context);
		PlotUtils.checkNotNull(permissionProvider);
		this.context = context;
		this.permissionProvider = permissionProvider;
	}

	@Override
	public void observePermission(ValueCallback<LocationPermission> callback) {
		try {
			// Checks run from the strongest requirement down: no fine permission means DISABLED
			// whatever the background state, fine without background means WHEN_IN_USE, and both
			// together give ALWAYS.
			if(!((PermissionHelper) permissionProvider).hasFineLocationPermission()) {
				callback.accept(LocationPermission.DISABLED);
				return;
			}
			if(!((PermissionHelper) permissionProvider).hasBackgroundLocationPermission()) {
				callback.accept(LocationPermission.WHEN_IN_USE);
				return;
			}

			callback.accept(LocationPermission.ALWAYS);

		} catch(Exception e) {
			PlotLog.logError(
					context,
					"DeviceLocationAvailabilityClient",
					"Failed to determine whether state is enabled", e);

			callback.accept(LocationPermission.DISABLED);
		}
	}
}
