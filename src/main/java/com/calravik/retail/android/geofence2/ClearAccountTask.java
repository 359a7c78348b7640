/*
 * Queued work scheduled by ClearAccountListener: its cancel method starts a forced match run
 * through the service's onEnter2 and then closes the plotClearAccount completion tag that the
 * listener opened.
 */
package com.calravik.retail.android.geofence2;

import com.calravik.retail.android.context.Cancellable;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;

public class ClearAccountTask implements Cancellable {

    public final ClearAccountListener listener;
    public final Option<PlotContext> optionalLog;

    public ClearAccountTask(ClearAccountListener listener, Option<PlotContext> optionalLog) {

        this.listener = listener;
        this.optionalLog = optionalLog;
    }

    @Override
    public void cancel() {

        // The finally block closes the tag even if onEnter2 throws, so the listener's onStart is
        // always matched.
        try {

            listener.service.onEnter2(listener.completion, optionalLog);

        } finally {

            listener.completion.onComplete("GeofenceMatchService_plotClearAccount");
        }
    }
}
