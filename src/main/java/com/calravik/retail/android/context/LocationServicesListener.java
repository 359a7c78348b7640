/*
 * Receives location permission updates and logs a phone_state event when the stored status string
 * differs from the new one. The stored value under PLOT_LOCATION_SERVICES_ENABLED_V2 is then
 * overwritten, so repeated identical updates log only once.
 */
package com.calravik.retail.android.context;

import com.calravik.retail.android.executor.LocationPermission;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.internal.util.ValueCallback;

import java.util.Date;
import java.util.HashMap;

public class LocationServicesListener implements ValueCallback<LocationPermission> {
    public final PhoneStateTracker stateTracker;

    public LocationServicesListener(PhoneStateTracker stateTracker) {
        this.stateTracker = stateTracker;
    }

    /**
     * The tracker's preferences must be a SettingsStore, or the casts below fail.
     */
    @Override
    public void accept(LocationPermission v) {
        PhoneStateTracker tracker = this.stateTracker;
        Option<String> previous = ((SettingsStore) tracker.preferences).getSetting("PLOT_LOCATION_SERVICES_ENABLED_V2");
        String current = v.status;
        // only log a phone state event when the stored value changed
        if (previous.isEmpty() || !previous.get().equals(current)) {
            HashMap<String, String> map = new HashMap<>(2);
            map.put("current", current);
            // On the very first update nothing is stored yet, so the event records previous as
            // "unknown".
            map.put("previous", previous.isEmpty() ? "unknown" : previous.get());
            tracker.eventTracker.logEvent("phone_state", new Date(), map);
            ((SettingsStore) tracker.preferences).putString("PLOT_LOCATION_SERVICES_ENABLED_V2", current);
        }
    }
}
