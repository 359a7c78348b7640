/*
 * Lists the sources that can start processing, each with a lower-case string value; a PlotContext
 * records which one started its run.
 */
package com.calravik.retail.android.model;

public enum TriggerType2 {
    TRIGGER_SLC("slc"),
    TRIGGER_GEOFENCE("geofence"),
    TRIGGER_BEACON("beacon"),
    TRIGGER_FOREGROUND("foreground"),
    TRIGGER_JOB("job"),
    TRIGGER_ACTION("action"),
    TRIGGER_PUSH("push"),
    TRIGGER_INIT("init"),
    TRIGGER_TRANSITION("transition"),
    TRIGGER_EXTERNAL_REGION("external");

    public final String value;

    TriggerType2(String value) {
        this.value = value;
    }
}
