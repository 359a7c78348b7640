/*
 * Reads the service-enabled setting from a named shared preferences file, telling apart "never
 * set" from an explicit true or false.
 */
package com.calravik.retail.android.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravik.retail.android.core2.LogClock;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;

public final class ServicePreferences implements LogClock {
    private static final String PLOT_SETTINGS_SERVICE_ENABLED = "PLOT_SERVICE_ENABLED";
    public final android.content.Context context;
    public final String prefsName;

    public ServicePreferences(android.content.Context context, String prefsName) {
        this.context = context;
        this.prefsName = prefsName;
    }

    public final SharedPreferences getPreferences() {
        // Opened private to the app and with the multi-process flag, which asks Android to reload
        // the file when another process has changed it.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    public Option<Boolean> isServiceEnabled() {
        SharedPreferences prefs = getPreferences();
        if (!prefs.contains(PLOT_SETTINGS_SERVICE_ENABLED)) {
            return EmptyOption.empty();
        } else {
            // The contains check above guarantees the key exists, so the false default is never
            // returned.
            return new SomeOption<>(prefs.getBoolean(PLOT_SETTINGS_SERVICE_ENABLED, false));
        }
    }
}
