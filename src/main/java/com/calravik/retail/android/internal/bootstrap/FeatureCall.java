/*
 * Queued call holding a feature name and flag, replayed on the target as setFeatureEnabled; the
 * connector argument is not stored.
 */
package com.calravik.retail.android.internal.bootstrap;

public class FeatureCall implements QueuedPlotApi.PendingCall {
	/* arguments */
	public final String featureName;

	public final boolean enabled;

	public FeatureCall(QueuedPlotApi connector, final String featureName, final boolean enabled) {
		this.featureName = featureName;
		this.enabled = enabled;
	}

	@Override
	public void execute(PlotApi target) {
		target.setFeatureEnabled(featureName, enabled);
	}
}
