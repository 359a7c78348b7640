package com.android.app.privator;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.privator.android_sdk.client.PrivatorSDKClient;

/**
 * Runs the Privator push that PrivatorNotificationService enqueued: hands its "payload" to the
 * SDK client, which shows the incoming call or chat.
 */
public class PrivatorNotificationWorker extends Worker {

    public PrivatorNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        PrivatorSDKClient.getInstance().handleNotification(getApplicationContext(), getInputData().getString("payload"));
        return Result.success();
    }
}
