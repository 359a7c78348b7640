/*
 * Queued call that holds a contextual-page callback and, once executed, passes it to the target's
 * requestContextualPage; the connector argument is not kept.
 */
package com.calravik.retail.android.internal.bootstrap;

import com.calravik.retail.android.RequestContextualPageCallback;

public class ContextualPageCall implements QueuedPlotApi.PendingCall {
	/* arguments */
	public final RequestContextualPageCallback callback;


	public ContextualPageCall(QueuedPlotApi connector, final RequestContextualPageCallback callback) {
		this.callback = callback;
	}

	@Override
	public void execute(PlotApi target) {
		target.requestContextualPage(callback);
	}
}
