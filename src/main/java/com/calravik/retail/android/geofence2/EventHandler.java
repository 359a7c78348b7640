/*
 * Single-callback handler taking a CallCompletion, with a shared instance that does nothing for
 * callers that need a handler.
 */
package com.calravik.retail.android.geofence2;

import com.calravik.retail.android.core.CallCompletion;

public interface EventHandler {
    void onEvent(CallCompletion logger);

    /**
     * Handler that ignores every event.
     */
    EventHandler NO_OP = new EventHandler() {
        @Override
        public void onEvent(final CallCompletion logger) {
        }
    };
}
