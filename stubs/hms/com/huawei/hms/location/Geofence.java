/* Stand-in for Huawei Mobile Services (not served): called members only, answering as on a device without HMS. */
package com.huawei.hms.location;

public class Geofence {
    public final String uniqueId;

    Geofence(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public static final class Builder {
        private String uniqueId;

        public Builder setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        /**
         * These three setters drop their argument; the HMS builder keeps them in the geofence.
         */
        public Builder setRoundArea(double latitude, double longitude, float radius) {
            return this;
        }

        public Builder setValidContinueTime(long millis) {
            return this;
        }

        public Builder setConversions(int conversions) {
            return this;
        }

        public Geofence build() {
            return new Geofence(uniqueId);
        }
    }
}
