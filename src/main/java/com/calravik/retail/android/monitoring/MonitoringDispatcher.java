/*
 * Routes location lifecycle calls to one of two geofence monitors, chosen by the
 * PLOT_USE_AWARENESS setting, which is read again on each call so a change takes effect on the
 * next call. addObserver gives the same observer to both monitors, so matches reach it whichever
 * monitor is active.
 */
package com.calravik.retail.android.monitoring;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.executor.LocationStateListener;
import com.calravik.retail.android.executor.Observer;

import java.util.List;

public class MonitoringDispatcher implements LocationStateListener {
    public final GoogleGeofenceMonitor googleMonitor;
    public final AwarenessGeofenceMonitor awarenessMonitor;
    public final LogSource settings;

    public MonitoringDispatcher(GoogleGeofenceMonitor googleMonitor, AwarenessGeofenceMonitor awarenessMonitor, LogSource settings) {
        this.googleMonitor = googleMonitor;
        this.awarenessMonitor = awarenessMonitor;
        this.settings = settings;
    }

    @Override
    public void onStart(CallCompletion logger) {
        // A missing setting counts as false, which selects the Google monitor.
        if ((Boolean) ((SettingsStore) settings).getBooleanSetting("PLOT_USE_AWARENESS").orElse(Boolean.FALSE)) {
            this.awarenessMonitor.onStart(logger);
        } else {
            this.googleMonitor.onStart(logger);
        }
    }


    @Override
    public void onUpdate(Option<LocationWithAccuracy> location, Option<List<Notification2>> large, Option<List<Notification2>> small, CallCompletion logger) {
        if ((Boolean) ((SettingsStore) settings).getBooleanSetting("PLOT_USE_AWARENESS").orElse(Boolean.FALSE)) {
            // With awareness on, each update also calls googleMonitor.onStart before the awareness
            // monitor receives the update.
            this.googleMonitor.onStart(logger);
            this.awarenessMonitor.onUpdate(location, large, small, logger);
        } else {
            this.googleMonitor.onUpdate(location, large, small, logger);
        }
    }

    @Override
    public void addObserver(Observer match) {
        // Both monitors get the observer, so switching the setting needs no new registration.
        this.googleMonitor.listener = match;
        this.awarenessMonitor.listener = match;
    }

}
