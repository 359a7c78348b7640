/*
 * Gathers the location parts a setup provides: controller, requester, triggers, region monitor,
 * permission handling and an optional maximum count. Triggers, the trigger and the wrapped
 * listener are obtained from a database helper.
 */
package com.calravik.retail.android.executor;

import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.monitoring.EventHandler;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.storage.DatabaseHelper;

import java.util.Collection;

public interface LocationComponents {
    LocationController getController();
    Collection<IntentHandler> getTriggers(DatabaseHelper helper);
    Option<LocationResultHandler> getSource();
    LocationRequester getTracker();
    LocationTrigger createTrigger(DatabaseHelper helper);
    Option<RegionMonitor> getRegionMonitor();
    LocationStateListener wrapListener(DatabaseHelper helper);
    EventHandler getPermission();
    PermissionObserver getPermissionObserver();
    Option<Integer> getMaxCount();
}
