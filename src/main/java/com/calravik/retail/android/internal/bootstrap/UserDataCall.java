/*
 * Queued call that asks the target for user data and relays the result to the stored typed
 * callback.
 */
package com.calravik.retail.android.internal.bootstrap;

import com.calravik.retail.android.Plot;

import java.util.Map;

public class UserDataCall implements QueuedPlotApi.PendingCall {
	public final Plot.PlotCallback<Map<String, String>> callback;

	@Override
	@SuppressWarnings("unchecked")
	public void execute(PlotApi target) {
		// The raw callback receives an Object and casts it to a String map before calling the
		// stored callback.
		target.requestUserData(new Plot.PlotCallback() {
			@Override
			public void apply(Object object) {
				callback.apply((Map<String, String>) object);
			}
		});
	}

	public UserDataCall(QueuedPlotApi connector, final Plot.PlotCallback<Map<String, String>> callback) {
		this.callback = callback;
	}
}
