package com.calravik.retail.android.context;

/** A thing that we can cancel. */
public interface Cancellable {
    /**
     * Implementations define the effect; TimeoutCallback uses it as its periodic tick.
     */
    void cancel();
}
