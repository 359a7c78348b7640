package com.calravik.retail.android.context;

/** A callback that can be identified by name. */
public interface NamedCancellable extends Cancellable {
    /**
     * Name by which this callback is identified, alongside cancel.
     */
    String getName();
}
