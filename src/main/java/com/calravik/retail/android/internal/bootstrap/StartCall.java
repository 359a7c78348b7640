package com.calravik.retail.android.internal.bootstrap;

/**
 * Deferred start. It holds no state, so any two instances behave the same.
 */
public class StartCall implements QueuedPlotApi.PendingCall {

	public StartCall(QueuedPlotApi connector) {

	}

	@Override
	public void execute(PlotApi target) {
		target.start();
	}
}
