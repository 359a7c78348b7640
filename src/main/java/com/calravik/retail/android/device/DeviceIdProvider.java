/*
 * Returns a persistent device id, creating a random UUID on the first call and saving it under
 * PLOT_DEVICE_ID in the settings store for every later call.
 */
package com.calravik.retail.android.device;

import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.storage.SettingsStore;

import java.util.UUID;

public final class DeviceIdProvider {
    public final Sentinel options;
    public final LogSource storage;

    public DeviceIdProvider(Sentinel options, LogSource storage) {
        this.options = options;
        this.storage = storage;
    }

    public String getDeviceId() {
        // The storage must be a SettingsStore, or this cast throws ClassCastException.
        Option<String> deviceId = ((SettingsStore)storage).getSetting("PLOT_DEVICE_ID");

        if(deviceId.isEmpty()){
            String newId = UUID.randomUUID().toString();
            ((SettingsStore)storage).putString("PLOT_DEVICE_ID", newId);

            return newId;
        }

        return deviceId.get();
    }
}
