/*
 * Base for a component that can be started, stopped, enabled and given an update interval in
 * milliseconds, and that holds a region listener.
 */
package com.calravik.retail.android.executor;

public abstract class LocationController {
    public RegionListener listener;

    public abstract void start();

    public abstract void stop();

    public abstract void setInterval(long intervalMs);

    public abstract void setEnabled(boolean enabled);
}
