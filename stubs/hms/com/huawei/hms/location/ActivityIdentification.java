/* Stand-in for Huawei Mobile Services (not served): called members only, answering as on a device without HMS. */
package com.huawei.hms.location;

import android.content.Context;

public final class ActivityIdentification {
    private ActivityIdentification() {
    }

    public static ActivityIdentificationService getService(Context context) {
        return new ActivityIdentificationService();
    }
}
