/* Stand-in for Huawei Mobile Services (not served): called members only, answering as on a device without HMS. */
package com.huawei.hms.location;

import android.content.Intent;

import java.util.Collections;
import java.util.List;

/** Activity conversions read from an intent; without HMS Core no intent carries any. */
public class ActivityConversionResponse {
    public static boolean containDataFromIntent(Intent intent) {
        return false;
    }

    public static ActivityConversionResponse getDataFromIntent(Intent intent) {
        return null;
    }

    public List<ActivityConversionData> getActivityConversionDatas() {
        return Collections.emptyList();
    }
}
