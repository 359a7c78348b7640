package com.calravik.retail.android;

/**
 * When the sticky "background update" notification is shown: by default, and with this value,
 * while events are being sent.
 */
public enum StickyNotificationValue {
    WAITING_FOR_NETWORK("waitingForNetwork");

    private final String value;

    StickyNotificationValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
