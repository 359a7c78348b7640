package com.calravik.retail.android.model;

/**
 * A cooldown group of a campaign and its length in seconds.
 */
public class Cooldown {
    public final String groupName;
    public final int cooldownSeconds;

    public Cooldown(String groupName, int cooldownSeconds) {
        this.groupName = groupName;
        this.cooldownSeconds = cooldownSeconds;
    }
}
