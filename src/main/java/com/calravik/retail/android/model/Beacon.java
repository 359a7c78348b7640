/*
 * An iBeacon identity with value equality over its UUID, major and minor, so it can serve as a map
 * key or set element.
 */
package com.calravik.retail.android.model;

import java.util.Objects;
import java.util.UUID;

/**
 * An iBeacon seen by a scan: its proximity UUID, major and minor id.
 */
public final class Beacon {
    public final UUID uuid;
    public final int major;
    public final int minor;

    public Beacon(UUID uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Beacon)) {
            return false;
        }
        Beacon other = (Beacon) o;
        // Objects.equals lets a null UUID compare equal to another null UUID instead of throwing.
        return major == other.major && minor == other.minor && Objects.equals(uuid, other.uuid);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal beacons share a hash.
        return Objects.hash(uuid, major, minor);
    }
}
