/*
 * Adds to the shared trigger data what a notification needs: its ids, experiment, message, icon,
 * colour, and region name and source. It also has three fields set after construction: internalId,
 * deactivated and an Android Notification. FilterableNotificationFactory builds it from a
 * Notification2 match. The Parcel form is BaseTrigger's fields followed by this class's in a fixed
 * order, which the Parcel constructor must mirror.
 */
package com.calravik.retail.android;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.util.LogSink;
import com.calravik.retail.android.model.Location2;
import com.calravik.retail.android.model.Notification2;
import com.calravik.retail.android.optional.Option;

import java.util.Map;

/**
 * A notification about to be shown, as offered to the app's notification filter receiver. The app
 * may drop it, change its message or data, or give the Android notification to show instead.
 */
public class FilterableNotification extends BaseTrigger {
    public static final LogSink FACTORY = new FilterableNotificationFactory();

    public final String id;
    public final String experimentId;
    public final int experimentMessageNumber;
    public String message;
    /**
     * Hides BaseTrigger's data field: setData and the overridden getData use this one, while the
     * base field keeps the constructor value. writeToParcel writes both, so both survive a round
     * trip.
     */
    public String data;
    /**
     * Also passed to the base class as matchRange, so getMatchRange returns the same number.
     */
    public final int geofenceRadius;
    public final String handlerType;
    public final int smallIcon;
    public final int accentColor;
    public final String regionName;
    public final String regionSource;
    public final Map<String, String> customRegionFields;
    /**
     * -1 until the factory copies the match's internal id.
     */
    public int internalId = -1;
    public boolean deactivated;
    public Notification notification;

    public FilterableNotification(String campaignId, String id, String experimentId,
                                  int experimentMessageNumber, String matchId, String message,
                                  String data, double geofenceLatitude, double geofenceLongitude,
                                  int geofenceRadius, String handlerType, String trigger,
                                  int dwellingMinutes, int smallIcon, int accentColor,
                                  String regionId, String regionType, String regionName,
                                  String regionSource, Map<String, String> matchPayload,
                                  Map<String, String> customRegionFields) {
        super(campaignId, regionId, matchId, data, geofenceLatitude, geofenceLongitude,
                geofenceRadius, regionType, trigger, dwellingMinutes, customRegionFields, matchPayload);
        this.id = id;
        this.experimentId = experimentId;
        this.experimentMessageNumber = experimentMessageNumber;
        this.message = message;
        this.data = data;
        this.geofenceRadius = geofenceRadius;
        this.handlerType = handlerType;
        this.smallIcon = smallIcon;
        this.accentColor = accentColor;
        this.regionName = regionName;
        this.regionSource = regionSource;
        // The base constructor has already replaced a null map with an empty one, so this field is
        // never null and is the same map that getTriggerProperties returns.
        this.customRegionFields = getTriggerProperties();
    }

    /**
     * Must read exactly what writeToParcel writes, in its order: the base fields via super(in),
     * then this class's own fields. customRegionFields is not in the Parcel and is taken from the
     * base maps again.
     */
    protected FilterableNotification(Parcel in) {
        super(in);
        id = in.readString();
        experimentId = in.readString();
        experimentMessageNumber = in.readInt();
        message = in.readString();
        data = in.readString();
        geofenceRadius = in.readInt();
        handlerType = in.readString();
        smallIcon = in.readInt();
        accentColor = in.readInt();
        regionName = in.readString();
        regionSource = in.readString();
        customRegionFields = getTriggerProperties();
        internalId = in.readInt();
        // deactivated travels as an int, 1 for true and 0 for false.
        deactivated = in.readInt() != 0;
        // writeParcelable accepts null, so a missing Notification reads back as null.
        notification = in.readParcelable(Notification.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(id);
        out.writeString(experimentId);
        out.writeInt(experimentMessageNumber);
        out.writeString(message);
        out.writeString(data);
        out.writeInt(geofenceRadius);
        out.writeString(handlerType);
        out.writeInt(smallIcon);
        out.writeInt(accentColor);
        out.writeString(regionName);
        out.writeString(regionSource);
        out.writeInt(internalId);
        out.writeInt(deactivated ? 1 : 0);
        out.writeParcelable(notification, flags);
    }

    /** The notification's id: its campaign and region. */
    public String getId() {
        return id;
    }

    public int getInternalId() {
        return internalId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getExperimentId() {
        return experimentId;
    }

    public int getExperimentMessageNumber() {
        return experimentMessageNumber;
    }

    public String getHandlerType() {
        return handlerType;
    }

    public int getNotificationSmallIcon() {
        return smallIcon;
    }

    public int getNotificationAccentColor() {
        return accentColor;
    }

    public Map<String, String> getCustomRegionFields() {
        return customRegionFields;
    }

    /** The Android notification to show instead of the one Plot builds, or null. */
    public Notification getNotification() {
        return notification;
    }

    public static final Parcelable.Creator<FilterableNotification> CREATOR = new Parcelable.Creator<FilterableNotification>() {
        @Override
        public FilterableNotification createFromParcel(Parcel in) {
            return new FilterableNotification(in);
        }

        @Override
        public FilterableNotification[] newArray(int size) {
            return new FilterableNotification[size];
        }
    };

    /** Builds the notification that is offered for a matched campaign. */
    public static final class FilterableNotificationFactory implements LogSink {
        public FilterableNotification create(Notification2 match, String matchId, int smallIcon, int accentColor) {
            Option<Location2> location = match.location;
            // Missing optional values get fixed defaults: no experiment id gives null, no
            // experiment message gives -1, no location gives NaN coordinates, no match range gives
            // -1 and no region id gives the empty string. The region source is always plot,
            // matchPayload comes from match.cache and customRegionFields from
            // match.triggerProperties.
            FilterableNotification notification = new FilterableNotification(match.campaignId, match.getId(),
                    match.experimentId.orElse(null), match.experimentMessage.orElse(-1), matchId,
                    match.message, match.data,
                    location.isPresent() ? location.get().latitude : Double.NaN,
                    location.isPresent() ? location.get().longitude : Double.NaN,
                    match.matchRange.orElse(-1), handlerTypeOf(match), triggerOf(match),
                    match.dwellingMinutes, smallIcon, accentColor, match.regionId.orElse(""),
                    match.getNotificationType().name, match.regionLabel, "plot", match.cache,
                    match.triggerProperties);
            // internalId is not a constructor parameter, so it is copied in afterwards.
            notification.internalId = match.internalId;
            return notification;
        }
    }

    /**
     * The first true flag wins, in the order landing page, app link, contextual page. E.g. a match
     * flagged both landing page and app link gives landingPage, and a match with none of the flags
     * gives default.
     */
    static String handlerTypeOf(Notification2 match) {
        if (match.landingPageNotification) {
            return "landingPage";
        }
        if (match.isAppLinkNotification) {
            return "applink";
        }
        return match.isContextualPage ? "contextualPage" : "default";
    }

    /**
     * Exit wins over dwell: triggerOnExit with 5 dwelling minutes gives exit. Without it, 5 gives
     * dwell, and 0 or less gives enter. Geotrigger's factory uses the same mapping.
     */
    static String triggerOf(Notification2 match) {
        if (match.triggerOnExit) {
            return "exit";
        }
        return match.dwellingMinutes > 0 ? "dwell" : "enter";
    }
}
