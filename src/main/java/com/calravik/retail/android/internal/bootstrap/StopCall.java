package com.calravik.retail.android.internal.bootstrap;

/**
 * Deferred pause. It holds no state, so any two instances behave the same.
 */
public class StopCall implements QueuedPlotApi.PendingCall {

	public StopCall(QueuedPlotApi connector) {

	}

	@Override
	public void execute(PlotApi target) {
		target.pause();
	}
}
