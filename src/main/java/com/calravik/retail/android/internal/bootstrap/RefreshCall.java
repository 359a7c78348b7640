package com.calravik.retail.android.internal.bootstrap;

/**
 * Deferred refresh. It holds no state, so any two instances behave the same.
 */
public class RefreshCall implements QueuedPlotApi.PendingCall {

	public RefreshCall(QueuedPlotApi connector) {

	}

	@Override
	public void execute(PlotApi target) {
		target.refresh();
	}
}
