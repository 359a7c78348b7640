/*
 * Queued call with no arguments that calls sync on the target.
 */
package com.calravik.retail.android.internal.bootstrap;

public class SyncCall implements QueuedPlotApi.PendingCall {

	public SyncCall(QueuedPlotApi connector) {

	}

	@Override
	public void execute(PlotApi target) {
		target.sync();
	}
}
