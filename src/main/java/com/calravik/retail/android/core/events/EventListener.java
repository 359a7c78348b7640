/*
 * Declares a listener with five callbacks, each taking a CallCompletion, three of them also an
 * optional PlotContext. It also provides a composite that passes every callback, with the same
 * arguments, to each listener in a held collection. The composite calls its listeners one after
 * another, in the collection's iteration order, within the caller's own call.
 */
package com.calravik.retail.android.core.events;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;

import java.util.Collection;

public interface EventListener {

    void onEvent(final CallCompletion logger);

    void onEnter2(final CallCompletion logger, final Option<PlotContext> plotContext);

    void onExit(final CallCompletion logger);

    void onUpdate(final CallCompletion logger, final Option<PlotContext> plotContext);

    void onRefresh(final CallCompletion logger, final Option<PlotContext> plotContext);

    /**
     * Composite and delegating listener.
     */
    final class CompositeEventListener implements EventListener {

        /**
         * Kept by reference, not copied, so listeners the caller adds to or removes from this
         * collection later change who receives later events.
         */
        public final Collection<EventListener> listeners;

        /**
         * An empty collection is accepted and makes every callback a no-op.
         */
        public CompositeEventListener(final Collection<EventListener> listeners) {
            PlotUtils.checkNotNull(listeners);
            this.listeners = listeners;
        }

        @Override
        public void onEvent(final CallCompletion logger) {
            // If one listener throws, the exception leaves this loop and the listeners after it in
            // the collection are not called for this event.
            for (final EventListener p : this.listeners) {
                p.onEvent(logger);
            }
        }

        @Override
        public void onEnter2(final CallCompletion logger, final Option<PlotContext> plotContext) {
            for (final EventListener p : this.listeners) {
                p.onEnter2(logger, plotContext);
            }
        }

        @Override
        public void onExit(final CallCompletion logger) {
            for (final EventListener p : this.listeners) {
                p.onExit(logger);
            }
        }

        @Override
        public void onUpdate(final CallCompletion logger, final Option<PlotContext> plotContext) {
            for (final EventListener p : this.listeners) {
                p.onUpdate(logger, plotContext);
            }
        }

        @Override
        public void onRefresh(final CallCompletion logger, final Option<PlotContext> plotContext) {
            for (final EventListener p : this.listeners) {
                p.onRefresh(logger, plotContext);
            }
        }

    }
}
