/* Stand-in for Huawei Mobile Services (not served): called members only, answering as on a device without HMS. */
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    /** HMS Core is not installed. */
    public static final int SERVICE_MISSING = 1;
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
