/*
 * TaskAction that asks the fused location client, given as parameter, for its last known location
 * and returns that task.
 */
package com.calravik.retail.android.monitoring;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.calravik.retail.android.internal.util.TaskAction;

public class LastLocationFetcher implements TaskAction {

  public LastLocationFetcher(GoogleLocationDao.LocationUpdateCallback locationCallback) {

  }

  @Override
  public Object requestUpdates(Object param) {
    FusedLocationProviderClient client = (FusedLocationProviderClient) param;
    return client.getLastLocation();
  }
}
