/*
 * Holds one configuration entry's key, value, integer priority and attribute map in final fields,
 * storing the map as passed, so later changes to it show through.
 */
package com.calravik.retail.android.settings;

import java.util.Map;

public final class ConfigEntry {
    public final String key, value;
    public final int priority;
    public final Map<String, String> attributes;

    public ConfigEntry(String key, String value,
            int priority, Map<String, String> attributes) {
        this.key = key;
        this.value = value;
        this.priority = priority;
        this.attributes = attributes;
    }
}
