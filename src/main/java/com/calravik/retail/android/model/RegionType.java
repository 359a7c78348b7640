/*
 * Names the three region kinds, each with a numeric code and a lower-case name; fromName maps a
 * name back to its constant.
 */
package com.calravik.retail.android.model;

public enum RegionType {

    GEOFENCE(0, "geofence"),
    BEACON(1, "beacon"),
    EXTERNAL(2, "external");

    public final static RegionType[] ALL = { GEOFENCE, BEACON, EXTERNAL };

    public final int code;
    public final String name;

    RegionType(final int code, final String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Matches case-insensitively, so "Beacon" returns BEACON; an unknown or null name throws
     * IllegalArgumentException.
     */
    public static RegionType fromName (final String name) {
        for (final RegionType regionType : ALL) {
            if (regionType.name.equalsIgnoreCase(name)) {
                return regionType;
            }
        }

        throw new IllegalArgumentException("Unknown type: " + name);
    }

    /**
     * Returns the lower-case field rather than Enum.name(), so BEACON prints as beacon.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
