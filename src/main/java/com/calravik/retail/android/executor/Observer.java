package com.calravik.retail.android.executor;

/**
 * Observer that can be registered with a {@link LocationStateListener}.
 */
public interface Observer {
}
