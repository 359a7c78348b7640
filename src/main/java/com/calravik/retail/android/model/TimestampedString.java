package com.calravik.retail.android.model;

/**
 * A value with the version or time it was stored with.
 */
public class TimestampedString {
    public final String value;
    public final long timestamp;

    public TimestampedString(String value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }
}
