package com.calravik.retail.android.a.scheduling;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.executor.LocationCallback2;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.optional.Option;

/**
 * Finishes the fallback job once a location request has answered, whether or not a fix arrived.
 */
public class SlcTriggerCallback implements LocationCallback2 {

    public final CallCompletion jobTracker;

    public SlcTriggerCallback(FallbackSlcScheduler outerThis, CallCompletion jobTracker) {
        this.jobTracker = jobTracker;
    }

    @Override
    public void onLocation(Option<LocationWithAccuracy> location) {
        try {
            location.isEmpty();
        } finally {
            // Runs in finally so the job is always released. The tag must match the one
            // FallbackSlcScheduler.handle passes before requesting.
            jobTracker.onComplete("FallbackSlcTrigger");
        }
    }
}
