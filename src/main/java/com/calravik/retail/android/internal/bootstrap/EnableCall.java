package com.calravik.retail.android.internal.bootstrap;

/**
 * Deferred enable. It holds no state, so any two instances behave the same.
 */
public class EnableCall implements QueuedPlotApi.PendingCall {

	public EnableCall(QueuedPlotApi connector) {

	}

	@Override
	public void execute(PlotApi target) {
		target.enable();
	}
}
