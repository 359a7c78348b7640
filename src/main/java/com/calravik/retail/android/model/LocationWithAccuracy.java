/*
 * Adds an accuracy to a Location2 and formats all three for display.
 */
package com.calravik.retail.android.model;

/**
 * A position with its accuracy in metres.
 */
public class LocationWithAccuracy extends Location2 {
    public final float accuracy;

    public LocationWithAccuracy(double latitude, double longitude, float accuracy) {
        super(latitude, longitude);
        this.accuracy = accuracy;
    }

    @Override
    public String toString() {
        // For example, latitude 52.1, longitude 4.3 and accuracy 12.5 give "52.1,4.3 (12.5m)".
        return latitude + "," + longitude + " (" + accuracy + "m)";
    }
}
