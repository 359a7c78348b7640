/*
 * Adds a notification's message, handler type and sent and opened times to the fields BaseTrigger
 * keeps, and carries all of them through a Parcel. The Parcel constructor and writeToParcel must
 * keep the same order, with BaseTrigger's part first and then message, handlerType, dateSent and
 * dateOpened. A change on one side alone would shift every later value into the wrong field.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * A notification as it was sent, read back from notification_sent. dateOpened is -1 while it
 * has not been opened.
 */
public class SentNotification extends BaseTrigger {
    public final String message;
    public final String handlerType;
    public final long dateSent;
    public final long dateOpened;

    public SentNotification(String campaignId, String regionId, String matchId, String message,
                            String data, double geofenceLatitude, double geofenceLongitude,
                            int matchRange, String handlerType, String regionType, String trigger,
                            int dwellingMinutes, Map<String, String> triggerProperties,
                            long dateSent, long dateOpened, Map<String, String> matchPayload) {
        // The arguments are passed in the same order this constructor takes them, dwellingMinutes
        // before triggerProperties.
        super(campaignId, regionId, matchId, data, geofenceLatitude, geofenceLongitude, matchRange,
                regionType, trigger, dwellingMinutes, triggerProperties, matchPayload);
        this.message = message;
        this.handlerType = handlerType;
        this.dateSent = dateSent;
        this.dateOpened = dateOpened;
    }

    /**
     * Used by CREATOR. It reads the parent's part through super(in), then this class's four fields
     * in write order.
     */
    protected SentNotification(Parcel in) {
        super(in);
        message = in.readString();
        handlerType = in.readString();
        dateSent = in.readLong();
        dateOpened = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // BaseTrigger's part is written first to match the Parcel constructor reading it first.
        super.writeToParcel(out, flags);
        out.writeString(message);
        out.writeString(handlerType);
        out.writeLong(dateSent);
        out.writeLong(dateOpened);
    }

    public String getMessage() {
        return message;
    }

    public String getHandlerType() {
        return handlerType;
    }

    public long getDateSent() {
        return dateSent;
    }

    public long getDateOpened() {
        return dateOpened;
    }

    /**
     * Android looks up this field by the name CREATOR to unparcel instances. newArray only
     * allocates, leaving null entries.
     */
    public static final Parcelable.Creator<SentNotification> CREATOR = new Parcelable.Creator<SentNotification>() {
        @Override
        public SentNotification createFromParcel(Parcel in) {
            return new SentNotification(in);
        }

        @Override
        public SentNotification[] newArray(int size) {
            return new SentNotification[size];
        }
    };
}
