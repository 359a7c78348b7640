/*
 * Receives the outcome of a location request made for an external region trigger. With a location
 * it loads external notifications at that spot, then checks the external regions. Without one it
 * checks at once when data was refreshed recently, reloads first when the region is enabled, and
 * otherwise only logs. The finally block deletes the pending trigger and completes the call even
 * when loading or checking throws.
 */
package com.calravik.retail.android.geofence2;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.executor.LocationCallback2;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.model.TriggerData;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.internal.util.PlotLog;

public class ExternalRegionCallback implements LocationCallback2 {
  public final ExternalRegionHandler service;
  public final TriggerData region;
  public final CallCompletion context;
  public final Option<PlotContext> pendingResult;

  public ExternalRegionCallback(ExternalRegionHandler service, TriggerData region, CallCompletion context, Option<PlotContext> pendingResult) {
    this.service = service;
    this.region = region;
    this.context = context;
    this.pendingResult = pendingResult;
  }

  @Override
  public void onLocation(Option<LocationWithAccuracy> location) {
    try {
      if (location.isPresent()) {
        ExternalRegionHandler.loadExternalNotificationsAt(this.service, location.get());

        this.service.checkExternalRegions(this.region, this.context, this.pendingResult);
      }
      else {
        // The recent-refresh test comes before region.enabled, so fresh data is checked without
        // another load.
        if (this.service.isRecentlyRefreshed(false)) {
          this.service.checkExternalRegions(this.region, this.context, this.pendingResult);
        }
        else if (this.region.enabled) {
          ExternalRegionHandler.loadExternalNotifications(this.service);

          this.service.checkExternalRegions(this.region, this.context, this.pendingResult);
        }
        else {
          PlotLog.logDebug(this.service.context, this.pendingResult, "ExternalRegion", "Failed to check for external region trigger: current location unknown");
        }
      }
    }
    finally {
      this.service.wakeLocks.deleteNotifications(this.pendingResult);
      this.context.onComplete("ExternalRegion");
    }
  }
}
