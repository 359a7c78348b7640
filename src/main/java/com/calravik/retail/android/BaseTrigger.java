/*
 * Holds the campaign, region and match fields that the notification and geotrigger subclasses
 * share, and their Parcel form. Both constructors end in the field constructor, so its null
 * handling also covers unparcelled data. Subclasses call super(in) before reading their own fields
 * and super.writeToParcel before writing them, so the base fields always come first in the Parcel.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * What notifications and geotriggers, offered or sent, have in common: the campaign, the region
 * and the match that triggered them. A NaN coordinate or a match range of -1 means none.
 */
public abstract class BaseTrigger implements Parcelable {
    public final String campaignId;
    public final String regionId;
    public final String matchId;
    public final String data;
    public final double geofenceLatitude;
    public final double geofenceLongitude;
    public final int matchRange;
    public final String regionType;
    public final String trigger;
    public final int dwellingMinutes;
    public final Map<String, String> triggerProperties;
    public final Map<String, String> matchPayload;

    protected BaseTrigger(String campaignId, String regionId, String matchId, String data,
                          double geofenceLatitude, double geofenceLongitude, int matchRange,
                          String regionType, String trigger, int dwellingMinutes,
                          Map<String, String> triggerProperties, Map<String, String> matchPayload) {
        this.campaignId = campaignId;
        // A null region id becomes the empty string, so getRegionId never returns null; the other
        // strings are kept as passed, null included.
        this.regionId = regionId == null ? "" : regionId;
        this.matchId = matchId;
        this.data = data;
        this.geofenceLatitude = geofenceLatitude;
        this.geofenceLongitude = geofenceLongitude;
        this.matchRange = matchRange;
        this.regionType = regionType;
        this.trigger = trigger;
        this.dwellingMinutes = dwellingMinutes;
        // Null maps become fresh empty HashMaps; a non-null map is stored as the same instance, so
        // later changes to it show through.
        this.triggerProperties = triggerProperties == null ? new HashMap<String, String>() : triggerProperties;
        this.matchPayload = matchPayload == null ? new HashMap<String, String>() : matchPayload;
    }

    @SuppressWarnings("unchecked")
    protected BaseTrigger(Parcel in) {
        // Java evaluates these arguments left to right, so the reads follow writeToParcel's order:
        // four strings, two doubles, an int, two strings, an int and two maps. A new field must be
        // added at the same position in both places.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readDouble(),
                in.readDouble(), in.readInt(), in.readString(), in.readString(), in.readInt(),
                in.readHashMap(BaseTrigger.class.getClassLoader()),
                in.readHashMap(BaseTrigger.class.getClassLoader()));
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(campaignId);
        out.writeString(regionId);
        out.writeString(matchId);
        out.writeString(data);
        // A NaN written here reads back as NaN, so a missing location stays missing after the
        // round trip.
        out.writeDouble(geofenceLatitude);
        out.writeDouble(geofenceLongitude);
        out.writeInt(matchRange);
        out.writeString(regionType);
        out.writeString(trigger);
        out.writeInt(dwellingMinutes);
        out.writeMap(triggerProperties);
        out.writeMap(matchPayload);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getData() {
        return data;
    }

    public double getGeofenceLatitude() {
        return geofenceLatitude;
    }

    public double getGeofenceLongitude() {
        return geofenceLongitude;
    }

    public int getMatchRange() {
        return matchRange;
    }

    /** "geofence", "beacon" or "external". */
    public String getRegionType() {
        return regionType;
    }

    /** "enter", "exit" or "dwell". */
    public String getTrigger() {
        return trigger;
    }

    public int getDwellingMinutes() {
        return dwellingMinutes;
    }

    public Map<String, String> getTriggerProperties() {
        return triggerProperties;
    }

    public Map<String, String> getMatchPayload() {
        return matchPayload;
    }
}
