/*
 * Runnable that registers saved addons, then broadcasts the package-qualified plot.addon.init
 * action inside the app's own package. The broadcast carries the PlotConfiguration as the
 * plot_addon_init extra so that addon receivers get the setup.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.calravik.retail.android.PlotAddon;
import com.calravik.retail.android.PlotConfiguration;

/**
 * Helper class that registers saved addons and broadcasts `plot.addon.init`
 */
public final class AddonInitBroadcast implements Runnable {
	public final Context context;
	public final PlotConfiguration configuration;

	public AddonInitBroadcast(final Context context, final PlotConfiguration configuration) {
		this.context = context;
		this.configuration = configuration;
	}

	@Override
	public void run() {
		// Registration runs before the broadcast, so the saved addons are in place when receivers
		// handle the init intent.
		PlotAddon.registerSavedAddons(context);

		// broadcast intent for addons
		Intent addonIntent = new Intent(PlotUtils.packageQualifiedAction(context,"plot.addon.init"));
		PackageManager packageManager = context.getPackageManager();
		packageManager.queryBroadcastReceivers(addonIntent, PackageManager.MATCH_ALL);
		addonIntent.setPackage(context.getPackageName());
		addonIntent.putExtra("plot_addon_init", configuration);
		context.sendBroadcast(addonIntent);
	}
}
