/*
 * Each time a location permission value arrives, builds a new three-entry string map of app state
 * and passes it to a callback. Notification opt-in is "yes" or "no", or "undefined" when the
 * notification manager query throws. Location opt-in copies the permission's value. The standby
 * bucket is read through reflection on API 28 and later and is -1 otherwise. A new map is built on
 * every call, so the callback may keep it.
 */
package com.calravik.retail.android.geofence2;

import android.app.usage.UsageStatsManager;
import android.os.Build;

import com.calravik.retail.android.executor.LocationPermission;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.internal.util.ValueCallback;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports the app state: notification opt-in, location permission and app standby bucket.
 */
public class AppStateReporter implements ValueCallback<LocationPermission> {

    /**
     * Supplies both the notification manager and the Context used to look up the usage stats
     * service.
     */
    public final HeartbeatManager heartbeat;
    public final ValueCallback<Map<String, String>> reporter;

    public AppStateReporter(final HeartbeatManager heartbeat,
                            final ValueCallback<Map<String, String>> reporter) {
        this.heartbeat = heartbeat;
        this.reporter = reporter;
    }

    @Override
    public void accept(final LocationPermission locationPermission) {
        final Map<String, String> info = new HashMap<>();

        Option<Boolean> notificationEnabled;
        // Any exception from the query, of whatever type, produces an empty option and therefore
        // "undefined".
        try {
            notificationEnabled = new SomeOption<>(this.heartbeat.notificationManager.areNotificationsEnabled());
        } catch (Exception e) {
            notificationEnabled = EmptyOption.empty();
        }
        info.put(
                "notification_optin",
                notificationEnabled.isEmpty()
                        ? "undefined"
                        : notificationEnabled.get() ? "yes" : "no"
        );

        info.put("location_optin", locationPermission.value);
        // The app standby bucket is only available from API level 28
        int appStandbyBucket;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final UsageStatsManager usageStatsManager =
                    (UsageStatsManager) this.heartbeat.context.getSystemService("usagestats");
            try {
                // Reached through reflection rather than a direct call; the returned Integer is
                // unboxed into appStandbyBucket.
                appStandbyBucket = (Integer) UsageStatsManager.class.getDeclaredMethod("getAppStandbyBucket")
                        .invoke(usageStatsManager);
            } catch (IllegalAccessException e) {
                e.getMessage();
                // Each reflective failure falls back to -1, the same value used below API 28, so
                // -1 means the bucket could not be read.
                appStandbyBucket = -1;
            } catch (InvocationTargetException e) {
                e.getMessage();
                appStandbyBucket = -1;
            } catch (NoSuchMethodException e) {
                e.getMessage();
                appStandbyBucket = -1;
            }
        } else {
            appStandbyBucket = -1;
        }
        // Stored as decimal text, such as "-1" when no bucket was read.
        info.put("app_current_bucket", String.valueOf(appStandbyBucket));
        // Called synchronously, once per accept, only after all three keys are in the map.
        this.reporter.accept(info);
    }
}
