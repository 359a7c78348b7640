/*
 * Monitors regions. It is started with a completion callback, updated with trigger markers, and
 * asked to range for a set of UUIDs with optional context.
 */
package com.calravik.retail.android.executor;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.monitoring.TriggerMarker;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;

import java.util.Collection;
import java.util.UUID;

public interface RegionMonitor {
    void start(CallCompletion callback);
    void update(TriggerMarker triggers);
    void startRanging(Collection<UUID> matchingUuids, CallCompletion callback, Option<PlotContext> contexts);
}
