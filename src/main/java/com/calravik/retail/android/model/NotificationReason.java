/*
 * Enumerates why a notification was or wasn't delivered, and each constant carries the user-facing
 * text for that reason. Two messages hold a %s placeholder for a time, which callers fill in.
 * messageFor swaps the geofence wording of the four enter/exit constants for their beacon
 * counterparts when the region is a beacon.
 */
package com.calravik.retail.android.model;

import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import java.text.SimpleDateFormat;

public enum NotificationReason {

    ENTER_NOT_IN_GEOFENCE ("Geofence not entered."),
    EXIT_NOT_IN_GEOFENCE ("Did not enter geofence so could not exit."),
    EXIT_STILL_IN_GEOFENCE ("Still in geofence, not exited yet."),
    ENTER_STILL_IN_GEOFENCE ("Notification already received, leave geofence before you can receive it again."),

    ENTER_NOT_IN_BEACON ("Beacon not detected."),
    EXIT_NOT_IN_BEACON ("Beacon not detected, so could not exit."),
    EXIT_STILL_IN_BEACON ("Still in beacon range, not exited yet."),
    ENTER_STILL_IN_BEACON ("Notification already received, leave beacon range before you can receive it again."),

    /**
     * The %s is not filled in anywhere in this enum; a caller must format it, for example with a
     * time rendered by dateFormat.
     */
    IN_COOLDOWN_PERIOD ("In cooldown period - Cooldown period ends at %s."),
    INACCURATE_LOCATION ("Notification blocked because the current location accuracy of your device is too low in comparison with the Geofence size. Please check if your wifi is enabled."),
    DWELL_SCHEDULED ("Dwell notification scheduled for %s."),
    NO_NOTIFICATION_PERMISSIONS ("App has not been granted permission to send notifications - please adjust in Android settings."),
    REJECTED_NOTIFICATION_FILTER ("Rejected by Notification filter."),
    SEGMENTATION_FILTERED ("Device not in right segment."),
    OUTSIDE_OPENING_HOURS ("Notification outside Opening hours/timespans."),
    BEFORE_START_DATE ("Before start date."),
    AFTER_END_DATE ("After end date."),

    NO_LOCATION_PERMISSION ("App has not been granted permission to retrieve the location of the device - please adjust in Android settings."),
    NO_LOCATION_DETERMINED ("Failed to obtain your current location. To make sure that it is possible to receive a location enable WIFI, enable location services and ensure an internet connection is available."),
    NOTIFICATIONS_NOT_LOADED_YET ("No locations loaded yet. It might take a couple of hours before new campaigns are loaded on all devices."),
    PUBLIC_TOKEN_NOT_SET ("No Public Token set. Ensure the plotconfig.json file is set up correctly."),
    DEBUG_MODE_OFF ("This functionality requires debug mode on. Go to plotconfig.json and set "+'"'+"debug"+'"'+": true.");

    /**
     * Each constant holds its own formatter, built once when the enum class initializes, with
     * hours, minutes and seconds first, then the abbreviated month, day and year.
     */
    public SimpleDateFormat dateFormat = PlotUtils.createDateFormat("HH:mm:ss MMM d yyyy");

    public String message;

    NotificationReason (String message) {
        this.message = message;
    }

    /**
     * Only the four geofence enter/exit constants are remapped, and only for BEACON; every other
     * constant returns its own message, as does a null or non-beacon type. For example,
     * EXIT_STILL_IN_GEOFENCE.messageFor(BEACON) yields the still-in-beacon-range text, while a
     * beacon constant returns its own text unchanged.
     */
    public String messageFor(final RegionType regionType) {
        if (RegionType.BEACON.equals(regionType)) {
            if(this.equals(ENTER_NOT_IN_GEOFENCE)) return ENTER_NOT_IN_BEACON.message;
            if(this.equals(EXIT_NOT_IN_GEOFENCE)) return EXIT_NOT_IN_BEACON.message;
            if(this.equals(EXIT_STILL_IN_GEOFENCE)) return EXIT_STILL_IN_BEACON.message;
            if(this.equals(ENTER_STILL_IN_GEOFENCE)) return ENTER_STILL_IN_BEACON.message;
        }

        return this.message;
    }
}
