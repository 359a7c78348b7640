/*
 * Queued call that stores a raw callback and passes it to the target's requestId, cast to a String
 * callback.
 */
package com.calravik.retail.android.internal.bootstrap;

import com.calravik.retail.android.Plot;

public class UserIdCall implements QueuedPlotApi.PendingCall {
	/* arguments */
	public final Plot.PlotCallback callback;


	public UserIdCall(QueuedPlotApi connector, final Plot.PlotCallback callback) {
		this.callback = callback;
	}

	@Override
	@SuppressWarnings({"unchecked"})
	public void execute(PlotApi target) {
		target.requestId((Plot.PlotCallback<String>) callback);
	}
}
