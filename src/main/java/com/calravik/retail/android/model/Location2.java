/*
 * A plain, unchangeable pair of latitude and longitude, which LocationWithAccuracy extends with an
 * accuracy.
 */
package com.calravik.retail.android.model;

/**
 * A position in degrees.
 */
public class Location2 {
    public final double latitude;
    public final double longitude;

    public Location2(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
