/*
 * Location permission levels. Each carries a value string and a status string, passed to the
 * constructor in that order.
 */
package com.calravik.retail.android.executor;

public enum LocationPermission {
    DISABLED("off", "disabled"), WHEN_IN_USE("whenInUse", "whenInUse"), ALWAYS("always", "enabled");

    public final String status;
    public final String value;

    LocationPermission(String value, String status) {
        this.value = value;
        this.status = status;
    }
}
