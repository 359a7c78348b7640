/*
 * Records one notification's match evaluation for reporting: its identity, region, distance,
 * formatted message, trigger kind, reason and coordinates. One constructor derives every value
 * from a Notification2 context and a raw distance. The other takes every value directly and parses
 * the coordinates from strings. distance, lastReceived and reason are the only non-final fields,
 * and equals and hashCode cover all fields, those three included.
 */
package com.calravik.retail.android.model;

import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.MessageFormatter;
import com.calravik.retail.android.optional.Option;

public final class NotificationStatus {
    public final String id;
    public final String geofenceName;
    /**
     * Not final, so it can be reassigned after construction; the context constructor stores the
     * distance rounded to a whole number.
     */
    public Integer distance;
    public final RegionType regionType;
    public final String message;
    public final Option<String> regionId;
    public final String campaignId;
    public final String experimentId;
    public final String triggerType; // dwelling, enter or exit
    /**
     * Neither constructor sets this, so it stays null until assigned; two null values still
     * compare equal in equals.
     */
    public String lastReceived;
    public String reason;
    public final Option<Integer> matchRange;
    /**
     * The context constructor always sets 1; only the all-values constructor can supply a
     * different count.
     */
    public final int matchRun;
    /**
     * The context constructor stores NaN when the context has no location; Double.equals treats
     * NaN as equal to NaN, so two location-less statuses still compare equal.
     */
    public final Double latitude;
    public final Double longitude;


    // Uses the region label, falling back to the message and then the id; long names are truncated.
    public final String resolveGeofenceName(final Notification2 context) {
        String lastReason = context.regionLabel;
        if (PlotUtils.isNullOrEmpty(lastReason)) {
            lastReason = context.message;
        }
        if (PlotUtils.isNullOrEmpty(lastReason)) {
            lastReason = context.getId();
        }

        // Keeps the first 65 characters and appends one ellipsis character, so a 100-character
        // label becomes 66 characters. If the label and message are both null or empty and the id
        // is null, length() throws NullPointerException.
        if (lastReason.length() > 65) {
            lastReason = lastReason.substring(0, 65) + "\u2026";
        }
        return lastReason;
    }

    public NotificationStatus(final Notification2 context, double geofenceLocationDistance,
                              final String reason) {

        // A missing hasher becomes an empty string for formatting only; regionId below keeps the
        // Option itself.
        String hasher = context.getHasher().orElse("");
        // The message template is expanded with the hasher, region label, properties and cache;
        // the raw context.message serves only as the geofence-name fallback.
        String notificationMessage = MessageFormatter.format(context.getMessage(), hasher, context.getRegionLabel(), context.getProperties(), context.getCache());
        this.id = context.getId();
        this.geofenceName = resolveGeofenceName(context);
        // Math.round returns a long, which is cast to int: 12.5 becomes 13 and 12.49 becomes 12.
        this.distance = (int) Math.round(geofenceLocationDistance);
        this.regionType = context.getNotificationType();
        this.message = notificationMessage;
        this.regionId = context.getHasher();
        this.campaignId = context.getKey();
        // An absent secret is stored as an empty string rather than left absent.
        this.experimentId = context.getSecret().orElse("");
        // Dwelling takes priority: a context with more than zero dwell minutes is reported as
        // dwelling even if it triggers on exit; otherwise isTriggerOnExit chooses exit or enter.
        this.triggerType = context.getDwellingMinutes() > 0 ? "dwelling" :
                (context.isTriggerOnExit() ? "exit" : "enter");
        this.reason = reason;
        this.matchRange = context.getMatchRange();
        this.matchRun = 1;
        // When the location is absent, both coordinates become NaN.
        this.latitude = context.getLocation().isPresent() ? context.getLocation().get().getLatitude() : Double.NaN;
        this.longitude = context.getLocation().isPresent() ? context.getLocation().get().getLongitude() : Double.NaN;
    }

    /**
     * lastReceived is not a parameter and stays null. Double.valueOf throws NumberFormatException
     * on unparsable coordinate text and NullPointerException on null.
     */
    public NotificationStatus(final String id, final String geofenceName, final Integer distance,
                              final RegionType regionType, final String message, final Option<String> regionId,
                              final String campaignId, final String experimentId,
                              final String triggerType, final String reason,
                              final int matchRun, final Option<Integer> matchRange, final String latitude, final String longitude) {

        this.id = id;
        this.geofenceName = geofenceName;
        this.distance = distance;
        this.regionType = regionType;
        this.message = message;
        this.regionId = regionId;
        this.campaignId = campaignId;
        this.experimentId = experimentId;
        this.triggerType = triggerType;
        this.reason = reason;
        this.matchRun = matchRun;
        this.matchRange = matchRange;
        this.latitude = Double.valueOf(latitude);
        this.longitude = Double.valueOf(longitude);
    }

    @Override
    public String toString() {
        return "NotificationStatus{" +
                "id='" + id + '\'' +
                ", geofenceName='" + geofenceName + '\'' +
                ", distance=" + distance +
                ", regionType='" + regionType + '\'' +
                ", message='" + message + '\'' +
                ", regionId='" + regionId.orElse("00000000000000000000000000000000") + '\'' +
                ", campaignId='" + campaignId + '\'' +
                ", experimentId='" + experimentId + '\'' +
                ", triggerType='" + triggerType + '\'' +
                ", lastReceived='" + lastReceived + '\'' +
                ", reason='" + reason + '\'' +
                ", matchRun=" + matchRun +
                ", matchRange=" + PlotUtils.optionalToString(matchRange) +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }

    /**
     * Compares exact classes, then each field with a null-aware check. Because the mutable
     * distance, lastReceived and reason take part, changing them after the object has been placed
     * in a hash-based collection changes its equality and hash.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final NotificationStatus that = (NotificationStatus) o;
        if (matchRun != that.matchRun) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (geofenceName != null ? !geofenceName.equals(that.geofenceName) : that.geofenceName != null)
            return false;
        if (distance != null ? !distance.equals(that.distance) : that.distance != null)
            return false;
        if (regionType != null ? !regionType.equals(that.regionType) : that.regionType != null)
            return false;
        if (message != null ? !message.equals(that.message) : that.message != null)
            return false;
        if (regionId != null ? !regionId.equals(that.regionId) : that.regionId != null)
            return false;
        if (campaignId != null ? !campaignId.equals(that.campaignId) : that.campaignId != null)
            return false;
        if (experimentId != null ? !experimentId.equals(that.experimentId) : that.experimentId != null)
            return false;
        if (triggerType != null ? !triggerType.equals(that.triggerType) : that.triggerType != null)
            return false;
        if (lastReceived != null ? !lastReceived.equals(that.lastReceived) : that.lastReceived != null)
            return false;
        if (matchRange != null ? !matchRange.equals(that.matchRange) : that.matchRange != null)
            return false;
        if (latitude != null ? !latitude.equals(that.latitude) : that.latitude != null)
            return false;
        if (longitude != null ? !longitude.equals(that.longitude) : that.longitude != null)
            return false;

        // The double negation returns true only when both reasons are null or both are equal.
        return !(reason != null ? !reason.equals(that.reason) : that.reason != null);
    }

    /**
     * Mixes the same fields as equals with the usual multiplier of 31, so equal objects hash
     * equally; matchRun is added last as a raw int.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (geofenceName != null ? geofenceName.hashCode() : 0);
        result = 31 * result + (distance != null ? distance.hashCode() : 0);
        result = 31 * result + (regionType != null ? regionType.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (regionId != null ? regionId.hashCode() : 0);
        result = 31 * result + (campaignId != null ? campaignId.hashCode() : 0);
        result = 31 * result + (experimentId != null ? experimentId.hashCode() : 0);
        result = 31 * result + (triggerType != null ? triggerType.hashCode() : 0);
        result = 31 * result + (lastReceived != null ? lastReceived.hashCode() : 0);
        result = 31 * result + (reason != null ? reason.hashCode() : 0);
        result = 31 * result + (matchRange != null ? matchRange.hashCode() : 0);
        result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
        result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
        result = 31 * result + matchRun;
        return result;
    }
}
