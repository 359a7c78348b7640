/*
 * Describes one server-delivered configuration: its id, entries, a location scope with radius,
 * optional timestamp, landing page, enabled and suspended flags, extra string map, segment ids,
 * resend policy and timestamped triggers. All fields are final and the constructor stores each
 * argument as given, so the collections and map are shared with the caller. A static, unmodifiable
 * list of twelve key names is built once when the class loads.
 */
package com.calravik.retail.android.settings;

import com.calravik.retail.android.model.Location2;
import com.calravik.retail.android.model.TimestampedString;
import com.calravik.retail.android.optional.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public final class ServerConfig {
    /**
     * Read-only view of the twelve names in insertion order; calling add or set on it throws
     * UnsupportedOperationException.
     */
    public static final List<String> knownKeys;

    public final String configId;
    public final Collection<ConfigEntry> entries;
    public final Location2 scope;
    public final float radius;
    public final Option<Long> timestamp;
    public final Option<String> landingPage;
    public final Option<Boolean> enabled;
    public final Map<String, String> extras;
    public final Collection<String> segmentIds;
    public final ResendPolicy resendPolicy;
    public final Collection<TimestampedString> triggers;
    public final Option<Boolean> suspended;

    static {
        // Presized to exactly the twelve names added below; adding more only grows the backing
        // list.
        List<String> list = new ArrayList<>(12);
        list.add("version2response");
        list.add("regionExit");
        list.add("cooldownGroups");
        list.add("cooldownOverride");
        list.add("landingPage");
        list.add("resendability");
        list.add("geotrigger");
        list.add("suspend");
        list.add("applink");
        list.add("segmentationIds");
        list.add("externalRegion");
        list.add("country");
        knownKeys = Collections.unmodifiableList(list);
    }

    /**
     * The parameters id and segmentationIds land in configId and segmentIds, and no assignment
     * reads another field, so their order does not matter.
     */
    public ServerConfig(String id, Collection<ConfigEntry> entries,
            Location2 scope, float radius, Option<Long> timestamp,
            Option<String> landingPage, Option<Boolean> enabled,
            Map<String, String> extras, Collection<String> segmentationIds,
            ResendPolicy resendPolicy, Collection<TimestampedString> triggers, Option<Boolean> suspended) {
        this.configId = id;
        this.entries = entries;
        this.scope = scope;
        this.radius = radius;
        this.landingPage = landingPage;
        this.enabled = enabled;
        this.extras = extras;
        this.timestamp = timestamp;
        this.segmentIds = segmentationIds;
        this.resendPolicy = resendPolicy;
        this.triggers = triggers;
        this.suspended = suspended;
    }
}
