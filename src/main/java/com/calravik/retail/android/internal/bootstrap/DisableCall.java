package com.calravik.retail.android.internal.bootstrap;

/**
 * Deferred disable. It holds no state, so any two instances behave the same.
 */
public class DisableCall implements QueuedPlotApi.PendingCall {

	public DisableCall(QueuedPlotApi connector) {

	}

	@Override
	public void execute(PlotApi target) {
		target.disable();
	}
}
