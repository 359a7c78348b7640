package com.calravik.retail.android.model;

import java.util.Date;
import java.util.Map;

/**
 * A stored contextual page: its data, the region type that triggered it, when, the notification id
 * and the match payload.
 */
public class TimedEvent {
    public final String kind;
    public final RegionType type;
    public final Date timestamp;
    public final String value;
    public final Map<String, String> properties;

    public TimedEvent(String kind, String regionType, long timestamp, String value, Map<String, String> properties) {
        this.kind = kind;
        this.type = RegionType.fromName(regionType);
        this.timestamp = new Date(timestamp);
        this.value = value;
        this.properties = properties;
    }
}
