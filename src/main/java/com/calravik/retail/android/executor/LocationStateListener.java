/*
 * Listener for location state. Observers are registered with it, start is signalled with a
 * completion callback, and each update passes an optional location with optional lists of entered
 * and exited notifications.
 */
package com.calravik.retail.android.executor;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.optional.Option;

import java.util.List;

public interface LocationStateListener {
    void addObserver(Observer listener);
    void onStart(CallCompletion callback);
    void onUpdate(Option<LocationWithAccuracy> oldLocation, Option<List<Notification2>> enterEvents, Option<List<Notification2>> exitEvents, CallCompletion callback);
}
