package com.calravik.retail.android.internal.bootstrap;

import com.calravik.retail.android.PlotConfiguration;

/**
 * Factory creating a PlotApi from a PlotConfiguration.
 */
public abstract class PlotConnectorFactory {

	/**
	 * Builds a PlotApi configured from the given PlotConfiguration.
	 */
	public abstract PlotApi create(final PlotConfiguration plotConfiguration);

}
