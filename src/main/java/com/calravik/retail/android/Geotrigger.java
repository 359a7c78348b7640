/*
 * Adds an id, a name, an internal id and a deactivated flag to the shared trigger data.
 * GeotriggerFactory fills it from a Notification2 match with the same defaults the notification
 * factory uses. The Parcel form is BaseTrigger's fields followed by id, name, internalId and
 * deactivated.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.util.Tracker;
import com.calravik.retail.android.model.Location2;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.optional.Option;

import java.util.Map;

/**
 * A geotrigger that fired, as handed to the app's geotrigger handler receiver.
 */
public class Geotrigger extends BaseTrigger {
    public static final Tracker FACTORY = new GeotriggerFactory();

    public final String id;
    public final String name;
    /**
     * Stays -1 unless set after construction, as the factory does from the match.
     */
    public int internalId = -1;
    public boolean deactivated;

    public Geotrigger(String campaignId, String id, String matchId, String name, String data,
                      double geofenceLatitude, double geofenceLongitude, int matchRange,
                      String regionId, String regionType, String trigger, int dwellingMinutes,
                      Map<String, String> triggerProperties, Map<String, String> matchPayload) {
        super(campaignId, regionId, matchId, data, geofenceLatitude, geofenceLongitude, matchRange,
                regionType, trigger, dwellingMinutes, triggerProperties, matchPayload);
        this.id = id;
        this.name = name;
    }

    /**
     * Reads in writeToParcel's order: the base fields first through super(in), then id, name,
     * internalId and the deactivated flag stored as 0 or 1.
     */
    protected Geotrigger(Parcel in) {
        super(in);
        id = in.readString();
        name = in.readString();
        internalId = in.readInt();
        deactivated = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(id);
        out.writeString(name);
        out.writeInt(internalId);
        out.writeInt(deactivated ? 1 : 0);
    }

    /** The geotrigger's id: its campaign and region. */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getInternalId() {
        return internalId;
    }

    public static final Parcelable.Creator<Geotrigger> CREATOR = new Parcelable.Creator<Geotrigger>() {
        @Override
        public Geotrigger createFromParcel(Parcel in) {
            return new Geotrigger(in);
        }

        @Override
        public Geotrigger[] newArray(int size) {
            return new Geotrigger[size];
        }
    };

    /** Builds the geotrigger that is handed on for a matched campaign. */
    public static final class GeotriggerFactory implements Tracker {
        public Geotrigger create(Notification2 match, String matchId) {
            Option<Location2> location = match.location;
            // The name is the match's message. A missing location gives NaN coordinates, a missing
            // match range gives -1 and a missing region id gives the empty string. The trigger
            // comes from FilterableNotification.triggerOf, so both kinds agree, and match.cache
            // becomes matchPayload.
            Geotrigger geotrigger = new Geotrigger(match.campaignId, match.getId(), matchId,
                    match.message, match.data,
                    location.isPresent() ? location.get().latitude : Double.NaN,
                    location.isPresent() ? location.get().longitude : Double.NaN,
                    match.matchRange.orElse(-1), match.regionId.orElse(""),
                    match.getNotificationType().name, FilterableNotification.triggerOf(match),
                    match.dwellingMinutes, match.triggerProperties, match.cache);
            // internalId is not a constructor parameter, so it is set once the object exists.
            geotrigger.internalId = match.internalId;
            return geotrigger;
        }
    }
}
