/*
 * Delivers one batch of beacon trigger changes from the monitor to its trigger cache and then
 * releases the trigger callback. BeaconMonitor.handle schedules an instance when a trigger intent
 * arrives and no callback is pending. When the instance runs, cancel() reports the monitor's added
 * and removed sets, empties both, and always completes and clears pendingCallback.
 */
package com.calravik.retail.android.geofence;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.geofence2.BeaconService;
import com.calravik.retail.android.context.Cancellable;
import com.calravik.retail.android.model.Beacon;
import com.calravik.retail.android.monitoring.TriggerMarker;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;

import java.util.ArrayList;
import java.util.List;

public class BeaconCallbackNotifier implements Cancellable {
    
    public final BeaconMonitor beaconMonitor;

    public BeaconCallbackNotifier(BeaconMonitor beaconMonitor) {
        this.beaconMonitor = beaconMonitor;
    }

    @Override
    public void cancel() {

        try {
            PlotUtils.collectionToString(beaconMonitor.addedBeacons);
            // Beacons that were also added are not reported as removed
            beaconMonitor.removedBeacons.removeAll(beaconMonitor.addedBeacons);
            PlotUtils.collectionToString(beaconMonitor.removedBeacons);

            TriggerMarker beaconCache = beaconMonitor.beaconCache;
            // The service gets new lists, so clearing the monitor's sets below does not empty what
            // it received.
            List<Beacon> addedBeacons = new ArrayList<>(beaconMonitor.addedBeacons);
            List<Beacon> removedBeacons = new ArrayList<>(beaconMonitor.removedBeacons);
            CallCompletion callback1 = beaconMonitor.pendingCallback;


            ((BeaconService) beaconCache).onBeaconTriggers(addedBeacons, removedBeacons, callback1);

            beaconMonitor.addedBeacons.clear();
            beaconMonitor.removedBeacons.clear();

        } finally {
            // This runs even if the report throws; a non-null pendingCallback would make
            // BeaconMonitor.handle skip scheduling for every later trigger.
            beaconMonitor.pendingCallback.onComplete("HmsBeaconMonitoring_callCallback");
            beaconMonitor.pendingCallback = null;
        }

    }
}
