/* Stand-in for Google Play services Awareness (not served): called members only, answering as on a device without Play services. */
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FenceUpdateRequest {
    public final Map<String, AwarenessFence> added;
    public final Set<String> removed;

    FenceUpdateRequest(Map<String, AwarenessFence> added, Set<String> removed) {
        this.added = added;
        this.removed = removed;
    }

    public static class Builder {
        private final Map<String, AwarenessFence> added = new HashMap<>();
        private final Set<String> removed = new HashSet<>();

        /**
         * Drops the PendingIntent, unlike Play services, which sends that intent whenever the
         * fence's state changes.
         */
        public Builder addFence(String key, AwarenessFence fence, PendingIntent intent) {
            added.put(key, fence);
            return this;
        }

        public Builder removeFence(String key) {
            removed.add(key);
            return this;
        }

        public FenceUpdateRequest build() {
            return new FenceUpdateRequest(added, removed);
        }
    }
}
