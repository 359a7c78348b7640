/* Stand-in for Google Play services Nearby Messages (not served): called members only, answering as on a device without Play services. */
package com.google.android.gms.nearby.messages;

import java.nio.ByteBuffer;
import java.util.UUID;

/** An iBeacon id read from a message's content: UUID, major and minor. */
public class IBeaconId {
    private final UUID proximityUuid;
    private final short major;
    private final short minor;

    IBeaconId(UUID proximityUuid, short major, short minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public static IBeaconId from(Message message) {
        ByteBuffer content = ByteBuffer.wrap(message.content);
        return new IBeaconId(new UUID(content.getLong(), content.getLong()), content.getShort(), content.getShort());
    }

    public UUID getProximityUuid() {
        return proximityUuid;
    }

    public short getMajor() {
        return major;
    }

    public short getMinor() {
        return minor;
    }
}
