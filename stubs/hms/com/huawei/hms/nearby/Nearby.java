/* Stand-in for Huawei Mobile Services (not served): called members only, answering as on a device without HMS. */
package com.huawei.hms.nearby;

import android.content.Context;

import com.huawei.hms.nearby.message.MessageEngine;
import com.huawei.hms.nearby.message.MessageOption;

public final class Nearby {
    private Nearby() {
    }

    public static MessageEngine getMessageEngine(Context context, MessageOption option) {
        return new MessageEngine();
    }
}
