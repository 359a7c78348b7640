package com.calravik.retail.android.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

/**
 * Reads the device's battery and power state.
 */
public final class RegionLookup {
    public final Context context;

    public RegionLookup(Context context) {
        this.context = context;
    }

    /** Whether the device is plugged in; false when the battery state is unknown. */
    public boolean isCharging() {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) : 0;
        return plugged != 0;
    }

    /** Whether the device saves power, in which case the location schedule is not stretched. */
    public boolean isSuspended() {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && power.isPowerSaveMode();
    }
}
