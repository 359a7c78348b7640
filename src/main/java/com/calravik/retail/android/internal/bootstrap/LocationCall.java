/*
 * Queued call that holds a Location and passes it to the target's updateLocation when executed.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.location.Location;

public class LocationCall implements QueuedPlotApi.PendingCall {
	/* arguments */
	public final Location location;

	public LocationCall(QueuedPlotApi connector, final Location location) {
		this.location = location;
	}

	@Override
	public void execute(PlotApi target) {
		target.updateLocation(location);
	}
}
