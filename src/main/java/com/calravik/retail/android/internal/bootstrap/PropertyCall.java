/*
 * Queued call holding a key and value, replayed as addProperty on the target; the connector is not
 * kept.
 */
package com.calravik.retail.android.internal.bootstrap;

public class PropertyCall implements QueuedPlotApi.PendingCall {
	/* arguments */
	public final String key;

	public final String value;

	public PropertyCall(QueuedPlotApi connector, final String key, final String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public void execute(PlotApi target) {
		target.addProperty(key, value);
	}
}
