package com.calravik.retail.android.a.scheduling;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.executor.LocationCallback2;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.optional.Option;

/**
 * Hands the answer of a location request to the trigger's significant-movement check, then
 * finishes the fallback job, whether or not a fix arrived.
 */
public class SlcTriggerCallback implements LocationCallback2 {

    public final FallbackSlcScheduler outerThis;
    public final CallCompletion jobTracker;

    public SlcTriggerCallback(FallbackSlcScheduler outerThis, CallCompletion jobTracker) {
        this.outerThis = outerThis;
        this.jobTracker = jobTracker;
    }

    @Override
    public void onLocation(Option<LocationWithAccuracy> location) {
        try {
            // A fix far enough from the last data update's location starts a match run.
            outerThis.onSignificantMovement(location, jobTracker, outerThis.database.getDatabase());
        } finally {
            // Runs in finally so the job is always released. The tag must match the one
            // FallbackSlcScheduler.handle passes before requesting.
            jobTracker.onComplete("FallbackSlcTrigger");
        }
    }
}
