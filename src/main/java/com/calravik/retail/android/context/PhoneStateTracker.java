/*
 * Holds what phone state logging needs: the event store that receives phone_state events, the
 * settings store that remembers the last reported values, and a clock. LocationServicesListener
 * reads its preferences and eventTracker to log permission changes only when they differ from the
 * stored value.
 */
package com.calravik.retail.android.context;

import com.calravik.retail.android.core2.LogConfig;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.executor.PermissionObserver;
import com.calravik.retail.android.optional.Option;

public class PhoneStateTracker implements NotificationListener {

    public final EventStore eventTracker;
    public final PermissionObserver monitor;
    public final LogConfig settings;
    public final LogSource preferences;
    public final Clock clock;
    public final String key;
    /**
     * Not set by the constructor, so it stays null until it is assigned.
     */
    public Option<String> cachedServicesEnabled;
    /**
     * Supplied by the caller. It may be empty when no earlier count is known.
     */
    public Option<Integer> lastLocationCount;

    public PhoneStateTracker(EventStore eventTracker,
                             PermissionObserver monitor,
                             LogConfig settings,
                             LogSource preferences,
                             Clock clock,
                             String key,
                             Option<Integer> lastLocationCount) {
        this.eventTracker = eventTracker;
        this.monitor = monitor;
        this.settings = settings;
        this.preferences = preferences;
        this.clock = clock;
        this.key = key;
        this.lastLocationCount = lastLocationCount;
    }

    /**
     * Turns a boolean into "yes" or "no" for use as an event value.
     */
    public final String toYesNo(boolean b) {
        return b ? "yes" : "no";
    }

}
