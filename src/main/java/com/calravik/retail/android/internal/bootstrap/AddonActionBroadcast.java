/*
 * Runnable that first registers the saved addons for the given context, then broadcasts the
 * package-qualified action.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotAddon;

/**
 * Helper class that calls PlotAddon.registerSavedAddons and broadcasts `action`
 */
public final class AddonActionBroadcast implements Runnable {
	public final Context context;
	public final String action;

	public AddonActionBroadcast(final Context context, final String action) {
		this.context = context;
		this.action = action;
	}

	@Override
	public void run() {
		PlotAddon.registerSavedAddons(context);

		Intent i = new Intent(PlotUtils.packageQualifiedAction(context, this.action));
		// Setting the package limits delivery to receivers inside this app.
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}
}
