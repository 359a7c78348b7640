/* Stand-in for Huawei Mobile Services (not served): called members only, answering as on a device without HMS. */
package com.huawei.hms.location;

import java.util.List;

public class ActivityConversionRequest {
    public final List<ActivityConversionInfo> conversions;

    public ActivityConversionRequest(List<ActivityConversionInfo> conversions) {
        this.conversions = conversions;
    }
}
