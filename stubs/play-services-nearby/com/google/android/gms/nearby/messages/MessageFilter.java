/* Stand-in for Google Play services Nearby Messages (not served): called members only, answering as on a device without Play services. */
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MessageFilter {
    public final List<UUID> beaconUuids;

    MessageFilter(List<UUID> beaconUuids) {
        this.beaconUuids = beaconUuids;
    }

    public static class Builder {
        private final List<UUID> beaconUuids = new ArrayList<>();

        public Builder includeIBeaconIds(UUID proximityUuid, Short major, Short minor) {
            beaconUuids.add(proximityUuid);
            return this;
        }

        public MessageFilter build() {
            return new MessageFilter(beaconUuids);
        }
    }
}
