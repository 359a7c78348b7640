package com.calravik.retail.android;

/**
 * Whether an external region trigger reports that the device entered or left the regions.
 */
public enum TriggerType {
    ENTER,
    EXIT
}
