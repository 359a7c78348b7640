package com.calravik.retail.android.internal.util;

/**
 * Knows whether the app has an activity on screen.
 */
public interface LifecycleListener {
    boolean hasActivities();
}
