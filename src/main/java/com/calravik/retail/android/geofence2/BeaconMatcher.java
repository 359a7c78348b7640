/*
 * Holds collaborators handed in through the constructor, plus a regions list, and offers one
 * check: whether a notification's trigger properties equal any property map in a given collection.
 */
package com.calravik.retail.android.geofence2;

import android.content.Context;

import com.calravik.retail.android.context.Bindable;
import com.calravik.retail.android.context.Marker;
import com.calravik.retail.android.core2.LogCloser;
import com.calravik.retail.android.core2.LogRotation;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.internal.util.LockFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class BeaconMatcher implements ReportSink {
  public LogRotation store;
  public LogCloser beaconStore;
  public Bindable location;
  public Marker locationCache;
  public Context context;
  public LockFactory logger;
  public List<Notification2> regions;

  public BeaconMatcher(LogRotation store, LogCloser beaconStore, Bindable location,
                       Marker locationCache, Context context, LockFactory logger) {
    // Starts as the shared immutable empty list, so adding to regions fails until a new list is
    // assigned.
    this.regions = Collections.<Notification2>emptyList();
    this.store = store;
    this.beaconStore = beaconStore;
    this.location = location;
    this.locationCache = locationCache;
    this.context = context;
    this.logger = logger;
  }

  public final boolean containsRegion(Notification2 n, Collection<? extends Map<String,String>> properties) {
    for (Map<String,String> p : properties) {
      // Map.equals needs the same keys and values, in any order, so {major=1} matches only a map
      // holding exactly that one entry; an empty collection gives false.
      if (n.triggerProperties.equals(p)) return true;
    }

    return false;
  }

}
