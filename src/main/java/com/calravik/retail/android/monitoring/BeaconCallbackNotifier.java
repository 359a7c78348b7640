/*
 * Runs as a Cancellable whose cancel delivers the beacon sightings batched by
 * BeaconMonitoringService to its TriggerMarker, then empties the batch and resets the pending
 * completion.
 */
package com.calravik.retail.android.monitoring;

import com.calravik.retail.android.context.Cancellable;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.geofence2.BeaconService;
import com.calravik.retail.android.model.Beacon;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;

import java.util.ArrayList;
import java.util.List;

public class BeaconCallbackNotifier implements Cancellable {
    public final BeaconMonitoringService beaconMonitor;

    public BeaconCallbackNotifier(BeaconMonitoringService beaconMonitoringService) {
        this.beaconMonitor = beaconMonitoringService;
    }

    @Override public void cancel() {
        BeaconMonitoringService m = this.beaconMonitor;
        try {
            PlotUtils.collectionToString(m.enteredBeacons);
            // A beacon that is both found and lost within one batch is reported only as entered.
            m.exitedBeacons.removeAll(m.enteredBeacons);
            PlotUtils.collectionToString(m.exitedBeacons);

            TriggerMarker callback = m.callback;
            // Copies are passed, so clearing the sets afterwards does not empty the lists handed
            // to onBeaconTriggers.
            List<Beacon> entered = new ArrayList<>(m.enteredBeacons);
            List<Beacon> exited = new ArrayList<>(m.exitedBeacons);
            CallCompletion completion = m.analytics;

            ((BeaconService) callback).onBeaconTriggers(entered, exited, completion);
            m.enteredBeacons.clear();
            m.exitedBeacons.clear();
        } finally {
            m.analytics.onComplete("BeaconMonitoringService_callCallback");
            // Resetting this lets the next beacon-trigger intent in handle start a new batch and
            // queue a new notifier.
            m.analytics = null;
        }
    }
}
