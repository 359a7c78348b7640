package com.calravik.retail.android.context;

import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;

public interface ResultListenerHolder {
    /**
     * Runs the update trigger unless an update is running already; the callback is told whether
     * an update took place.
     */
    void requestUpdate(Listener callback, String errorDomain, DataUpdater.UpdateTrigger uploadEvents,
                       Option<PlotContext> optionalId);

    public interface Listener {
        /**
         * Reports the outcome together with the operation's context, which may be empty.
         */
        void onResult(final boolean success, final Option<PlotContext> contextOption);
    }
}
