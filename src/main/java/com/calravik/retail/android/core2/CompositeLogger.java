/*
 * Forwards each warn, debug and error call unchanged to every listener in the collection, in
 * iteration order.
 */
package com.calravik.retail.android.core2;

import com.calravik.retail.android.optional.Option;

import java.util.Collection;

public final class CompositeLogger implements LogListener {

    /**
     * Public and reassignable, and iterated live on each call; a listener that throws stops
     * delivery to the ones after it.
     */
    public Collection<LogListener> listeners;

    public CompositeLogger(Collection<LogListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void logWarn(String tag, String message, Option<Throwable> throwable) {
        for (LogListener listener : listeners) {
            listener.logWarn(tag, message, throwable);
        }
    }

    @Override
    public void logDebug(String tag, String message, Option<Throwable> throwable) {
        for (LogListener listener : listeners) {
            listener.logDebug(tag, message, throwable);
        }
    }

    @Override
    public void logError(String tag, String message, Option<Throwable> throwable) {
        for (LogListener listener : listeners) {
            listener.logError(tag, message, throwable);
        }
    }
}
