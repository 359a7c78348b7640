/* Stand-in for Huawei Mobile Services (not served): called members only, answering as on a device without HMS. */
package com.huawei.hms.location;

/**
 * Pairs activity and conversion type codes, made through Builder; any field left unset stays 0.
 */
public class ActivityConversionInfo {
    public final int activityType;
    public final int conversionType;

    ActivityConversionInfo(int activityType, int conversionType) {
        this.activityType = activityType;
        this.conversionType = conversionType;
    }

    public static final class Builder {
        private int activityType;
        private int conversionType;

        public Builder setActivityType(int activityType) {
            this.activityType = activityType;
            return this;
        }

        public Builder setConversionType(int conversionType) {
            this.conversionType = conversionType;
            return this;
        }

        public ActivityConversionInfo build() {
            return new ActivityConversionInfo(activityType, conversionType);
        }
    }
}
