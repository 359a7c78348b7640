package com.calravik.retail.android.internal.bootstrap;

/**
 * Deferred stop. It holds no state, so any two instances behave the same.
 */
public class HaltCall implements QueuedPlotApi.PendingCall {

	public HaltCall(QueuedPlotApi connector) {

	}

	@Override
	public void execute(PlotApi target) {
		target.stop();
	}
}
