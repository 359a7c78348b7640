/*
 * Task action that registers the given LocationUpdateCallback with a fused location client, using
 * that callback's own request and delivering updates on the main looper.
 */
package com.calravik.retail.android.monitoring;

import android.annotation.SuppressLint;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.calravik.retail.android.internal.util.TaskAction;

public class LocationUpdatesRequester implements TaskAction {

  public final GoogleLocationDao.LocationUpdateCallback request;

  public LocationUpdatesRequester(final GoogleLocationDao.LocationUpdateCallback request) {
    this.request = request;
  }

  /**
   * The permission lint is suppressed and no permission check happens here, so the caller must
   * already hold location permission.
   */
  @SuppressLint("MissingPermission")
  @Override
  public Object requestUpdates(Object fusedProviderClient) {
    return ((FusedLocationProviderClient) fusedProviderClient)
        .requestLocationUpdates(request.request, request,
            Looper.getMainLooper());
  }
}
