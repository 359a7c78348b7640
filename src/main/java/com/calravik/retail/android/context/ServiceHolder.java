/*
 * Holds a clock, a location controller and a LogCloser, each set once in the constructor, so they
 * can be passed around together as one value; it adds no behaviour of its own.
 */
package com.calravik.retail.android.context;

import androidx.annotation.NonNull;

import com.calravik.retail.android.core2.LogCloser;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.executor.LocationController;

public class ServiceHolder {
    public final Clock lockService;
    public final LocationController locationService;
    public final LogCloser settingsService;

    public ServiceHolder(final @NonNull Clock lockService,
                         final @NonNull LocationController locationService,
                         final @NonNull LogCloser settingsService) {
        this.lockService = lockService;
        this.locationService = locationService;
        this.settingsService = settingsService;
    }
}
