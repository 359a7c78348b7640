/* Stand-in for Huawei Mobile Services (not served): called members only, answering as on a device without HMS. */
package com.huawei.hms.nearby.message;

import android.app.PendingIntent;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

public class MessageEngine {
    public Task<Void> get(PendingIntent intent, GetOption option) {
        return Tasks.unavailable();
    }

    public Task<Void> unget(PendingIntent intent) {
        return Tasks.unavailable();
    }

    /** Without HMS Core no intent carries messages, so the handler is never called. */
    public void handleIntent(Intent intent, MessageHandler handler) {
    }
}
