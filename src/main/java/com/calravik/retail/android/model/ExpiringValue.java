package com.calravik.retail.android.model;

import java.util.Date;

/**
 * A value with the moment it expires, in milliseconds since the epoch.
 */
public class ExpiringValue {
    public final String value;
    public final Date expiration;

    public ExpiringValue(String value, long expiration) {
        this.value = value;
        this.expiration = new Date(expiration);
    }
}
