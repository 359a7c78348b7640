/*
 * One campaign at one region, with its identifiers derived from its fields. getId joins the
 * campaign and region ids, and getMatchId adds the experiment message. equals and hashCode rest on
 * internalId and that match id only. getNotificationType picks the region kind from which optional
 * fields are present. Every field but triggerProperties is final, yet the lists and maps are kept
 * as given and cache starts empty, so their contents can still change.
 */
package com.calravik.retail.android.model;

import com.calravik.retail.android.optional.Option;

import java.util.AbstractList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A campaign at one region (geofence, beacon or external region), as read from the notification
 * and campaign tables.
 */
public final class Notification2 {
    public final String campaignId;
    public final Option<String> regionId;
    public final Option<Location2> location;
    public final Option<Integer> majorId;
    public final Option<Integer> minorId;
    public final String message;
    public final List<Timespan> timespans;
    public final String data;
    public final String regionLabel;
    public final Option<Integer> matchRange;
    public final boolean triggerOnExit;
    public final int dwellingMinutes;
    public final List<Cooldown> cooldownGroups;
    public final boolean geotrigger;
    public final boolean landingPageNotification;
    public final boolean isAppLinkNotification;
    public final boolean isContextualPage;
    public final List<String> campaignIds;
    public final List<SegmentationProperty> segmentationProperties;
    public final int internalId;
    public final Option<String> experimentId;
    public final Option<Integer> experimentMessage;
    public final Map<String, String> customFields;
    /**
     * Not final, so it can be replaced after construction, unlike the other fields.
     */
    public Map<String, String> triggerProperties;
    public final boolean isPolygon;
    /** The keys of the segmentation properties, as they stand: the ids the shown history records. */
    public final List<String> segmentationIds = new AbstractList<String>() {
        // The list reads segmentationProperties on every call, so it always shows that list's
        // current contents. Because only get and size are overridden, add or set throws
        // UnsupportedOperationException.
        @Override
        public String get(int index) {
            return segmentationProperties.get(index).key;
        }

        @Override
        public int size() {
            return segmentationProperties.size();
        }
    };
    /** The match payload: the region's custom fields and trigger properties of this match. */
    public final Map<String, String> cache = new HashMap<>();

    /**
     * Stores every argument as given, with no copies or null checks, so later changes to the
     * passed lists or maps show through.
     */
    public Notification2(String campaignId, Option<String> regionId, Option<Location2> location,
                         Option<Integer> majorId, Option<Integer> minorId, String message,
                         List<Timespan> timespans, String data, String regionLabel,
                         Option<Integer> matchRange, boolean triggerOnExit, int dwellingMinutes,
                         List<Cooldown> cooldownGroups, boolean geotrigger, boolean landingPageNotification,
                         boolean isAppLinkNotification, boolean isContextualPage,
                         List<String> campaignIds, List<SegmentationProperty> segmentationProperties,
                         int internalId, Option<String> experimentId, Option<Integer> experimentMessage,
                         Map<String, String> customFields, Map<String, String> triggerProperties,
                         boolean isPolygon) {
        this.campaignId = campaignId;
        this.regionId = regionId;
        this.location = location;
        this.majorId = majorId;
        this.minorId = minorId;
        this.message = message;
        this.timespans = timespans;
        this.data = data;
        this.regionLabel = regionLabel;
        this.matchRange = matchRange;
        this.triggerOnExit = triggerOnExit;
        this.dwellingMinutes = dwellingMinutes;
        this.cooldownGroups = cooldownGroups;
        this.geotrigger = geotrigger;
        this.landingPageNotification = landingPageNotification;
        this.isAppLinkNotification = isAppLinkNotification;
        this.isContextualPage = isContextualPage;
        this.campaignIds = campaignIds;
        this.segmentationProperties = segmentationProperties;
        this.internalId = internalId;
        this.experimentId = experimentId;
        this.experimentMessage = experimentMessage;
        this.customFields = customFields;
        this.triggerProperties = triggerProperties;
        this.isPolygon = isPolygon;
    }

    /** The campaign id and, when the region has one, its id: "campaign;region". */
    public String getId() {
        // For example, campaign "c1" with region "r9" gives "c1;r9", and with no region just "c1".
        return regionId.isPresent() ? campaignId + ";" + regionId.get() : campaignId;
    }

    /** Identifies this match of the notification, including the experiment message when any. */
    public String getMatchId() {
        // For example, "c1;r9" with experiment message 2 gives "c1;r9;2"; with no experiment
        // message it equals getId.
        return experimentMessage.isPresent() ? getId() + ";" + experimentMessage.get() : getId();
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public String getRegionLabel() {
        return regionLabel;
    }

    public int getDwellingMinutes() {
        return dwellingMinutes;
    }

    public boolean isTriggerOnExit() {
        return triggerOnExit;
    }

    public Option<Integer> getMatchRange() {
        return matchRange;
    }

    public Option<Location2> getLocation() {
        return location;
    }

    /** A region with a major id is a beacon, one with a location a geofence, else external. */
    public RegionType getNotificationType() {
        // The major id is checked first, so a notification with both a major id and a location
        // counts as a beacon. minorId is not consulted.
        if (majorId.isPresent()) {
            return RegionType.BEACON;
        }
        return location.isPresent() ? RegionType.GEOFENCE : RegionType.EXTERNAL;
    }

    /**
     * Cooldowns keyed by region reuse getId, so two campaigns at one region get separate cooldown
     * ids.
     */
    public String regionCooldownId() {
        return getId();
    }

    /**
     * getHasher, getKey and getSecret return regionId, campaignId and experimentId unchanged.
     */
    public Option<String> getHasher() {
        return regionId;
    }

    public String getKey() {
        return campaignId;
    }

    public Option<String> getSecret() {
        return experimentId;
    }

    public Map<String, String> getProperties() {
        return customFields;
    }

    /**
     * Returns the live cache map, so writes through it change this object without affecting equals
     * or hashCode.
     */
    public Map<String, String> getCache() {
        return cache;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Notification2)) {
            return false;
        }
        Notification2 other = (Notification2) o;
        // Two instances are equal only when internalId and the match id agree. Message, data,
        // timespans and the other fields are ignored.
        return internalId == other.internalId && getMatchId().equals(other.getMatchId());
    }

    @Override
    public int hashCode() {
        // Built from the same two values equals compares, keeping equal objects at equal hashes.
        // The match id string is rebuilt on every call.
        return Objects.hash(internalId, getMatchId());
    }
}
