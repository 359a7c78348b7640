/* Stand-in for Huawei Mobile Services (not served): called members only, answering as on a device without HMS. */
package com.huawei.hms.nearby.message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MessagePicker {
    public final List<UUID> beaconUuids;

    MessagePicker(List<UUID> beaconUuids) {
        this.beaconUuids = beaconUuids;
    }

    public static final class Builder {
        private final List<UUID> beaconUuids = new ArrayList<>();

        public Builder includeIBeaconIds(UUID uuid, Short major, Short minor) {
            beaconUuids.add(uuid);
            return this;
        }

        public MessagePicker build() {
            return new MessagePicker(beaconUuids);
        }
    }
}
