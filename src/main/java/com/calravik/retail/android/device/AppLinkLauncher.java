/*
 * Opens a URI through an ACTION_VIEW intent, optionally pinned to one app package, and hands it to
 * the ActivityLauncher only when some activity can handle it.
 */
package com.calravik.retail.android.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.launch.ActivityLauncher;
import com.calravik.retail.android.internal.util.PlotLog;

public class AppLinkLauncher {
    public final android.content.Context context;
    public final ActivityLauncher sink;

    public AppLinkLauncher(android.content.Context context, ActivityLauncher sink) {
        this.context = context;
        this.sink = sink;
    }

    /**
     * Resolving first means an intent with no handler returns false instead of being sent, so the
     * result tells the caller whether anything was launched.
     */
    public final boolean launch(Intent intent) {
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            sink.launchActivity(intent);
            return true;
        }
        return false;
    }

    public final Intent createViewIntent(String uri) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        return intent;
    }

    public final boolean open(String uri, String selectedApp) {
        boolean launched = false;
        try {
            final Intent intent = createViewIntent(uri);
            if (selectedApp != null) {
                // With a package set, only that app's activities can resolve, so an uninstalled
                // app gives false.
                intent.setPackage(selectedApp);
            }
            launched = launch(intent);

        } catch(Exception e) {
            // Any exception while building or launching the intent is logged and reported as
            // false.
            PlotLog.logError(this.context, "SystemApplinkDao", "Failed to deliver AndroidAppUrl Intent", e);
        }
        return launched;
    }
}
