/*
 * Adds a geotrigger's name and its sent and opened times to the fields BaseTrigger keeps, and
 * carries all of them through a Parcel. The Parcel constructor and writeToParcel must keep the
 * same order, with BaseTrigger's part first and then name, dateSent and dateOpened. Otherwise the
 * values read back land in the wrong fields.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * A geotrigger as it was sent, read back from geotrigger_sent. dateOpened is -1 while it has not
 * been handled.
 */
public class SentGeotrigger extends BaseTrigger {
    public final String name;
    public final long dateSent;
    public final long dateOpened;

    public SentGeotrigger(String campaignId, String regionId, String matchId, String name,
                          String data, double geofenceLatitude, double geofenceLongitude,
                          int matchRange, String regionType, String trigger,
                          Map<String, String> triggerProperties, int dwellingMinutes,
                          long dateSent, long dateOpened, Map<String, String> matchPayload) {
        // The super call takes dwellingMinutes before triggerProperties, the reverse of this
        // constructor's parameter order.
        super(campaignId, regionId, matchId, data, geofenceLatitude, geofenceLongitude, matchRange,
                regionType, trigger, dwellingMinutes, triggerProperties, matchPayload);
        this.name = name;
        this.dateSent = dateSent;
        this.dateOpened = dateOpened;
    }

    /**
     * Used by CREATOR. It must read exactly what writeToParcel wrote, in the same order.
     */
    protected SentGeotrigger(Parcel in) {
        super(in);
        name = in.readString();
        dateSent = in.readLong();
        dateOpened = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // BaseTrigger's fields go first because the Parcel constructor lets super(in) read them
        // first.
        super.writeToParcel(out, flags);
        out.writeString(name);
        out.writeLong(dateSent);
        out.writeLong(dateOpened);
    }

    public String getName() {
        return name;
    }

    public long getDateSent() {
        return dateSent;
    }

    public long getDateOpened() {
        return dateOpened;
    }

    /**
     * Android finds this field by the name CREATOR to rebuild instances. newArray returns an array
     * of nulls for the caller to fill.
     */
    public static final Parcelable.Creator<SentGeotrigger> CREATOR = new Parcelable.Creator<SentGeotrigger>() {
        @Override
        public SentGeotrigger createFromParcel(Parcel in) {
            return new SentGeotrigger(in);
        }

        @Override
        public SentGeotrigger[] newArray(int size) {
            return new SentGeotrigger[size];
        }
    };
}
