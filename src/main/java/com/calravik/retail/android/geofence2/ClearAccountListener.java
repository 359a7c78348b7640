/*
 * Turns a result callback into a delayed forced match run: onResult opens the plotClearAccount
 * completion tag and queues a ClearAccountTask one second later on the service's database thread
 * runner, which reruns matching and closes that tag.
 */
package com.calravik.retail.android.geofence2;

import com.calravik.retail.android.context.DatabaseThreadRunner;
import com.calravik.retail.android.context.ResultListenerHolder;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;

public class ClearAccountListener implements ResultListenerHolder.Listener {

    public final GeofenceMatchService service;
    public final CallCompletion completion;

    public ClearAccountListener(GeofenceMatchService service, CallCompletion completion) {

        this.service = service;
        this.completion = completion;
    }

    @Override
    public void onResult(boolean success, final Option<PlotContext> optionalLog) {

        completion.onStart("GeofenceMatchService_plotClearAccount");
        ((DatabaseThreadRunner) service.executor).enqueueDelayed(new ClearAccountTask(this, optionalLog), 1000);
    }
}
