/*
 * Groups a resend policy's enabled flag, group name, overridable flag, URL, maximum count and
 * repeatable flag in final fields, set once by the constructor without any validation.
 */
package com.calravik.retail.android.settings;

public final class ResendPolicy {
    public final boolean enabled;
    public final String groupName;
    public final boolean overridable;
    public final String url;
    public final int maxCount;
    public final boolean repeatable;

    public ResendPolicy(boolean enabled, String groupName, boolean overridable,
            String url, int maxCount, boolean repeatable) {
        this.enabled = enabled;
        this.groupName = groupName;
        this.overridable = overridable;
        this.url = url;
        this.maxCount = maxCount;
        this.repeatable = repeatable;
    }
}
