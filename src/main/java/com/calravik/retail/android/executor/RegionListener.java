/*
 * Receives region enter and exit events with a completion callback and optional context.
 * CompositeRegionListener fans each event out to every listener in its collection, in iteration
 * order, passing the same callback and contexts to each.
 */
package com.calravik.retail.android.executor;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;

import java.util.Collection;

public interface RegionListener {

    void onEnter(CallCompletion callback, Option<PlotContext> contexts);
    void onExit(CallCompletion callback, Option<PlotContext> contexts);

    final class CompositeRegionListener implements RegionListener {
        /**
         * Stored by reference, so later changes to the collection change who is notified.
         */
        public final Collection<RegionListener> listeners;

        public CompositeRegionListener(Collection<RegionListener> listeners) {
            this.listeners = listeners;
        }

        @Override
        public void onEnter(CallCompletion callback, Option<PlotContext> contexts) {
            // An empty collection notifies no one and never touches the callback.
            for (RegionListener listener: listeners) {
                listener.onEnter(callback, contexts);
            }
        }
        @Override
        public void onExit(CallCompletion callback, Option<PlotContext> contexts) {
            for (RegionListener listener: listeners) {
                listener.onExit(callback, contexts);
            }
        }
    }
}
