package com.android.app.privator;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.bravonia.pushnotifications.PushMessagingService;

public class PrivatorNotificationService extends PushMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with a "payload" entry go to PrivatorNotificationWorker through WorkManager, so
        // work outlives this callback; the parent push service handles all other messages.
        String payload = remoteMessage.getData().get("payload");
        if (payload != null) {
            Data data = new Data.Builder()
                    .putString("payload", payload)
                    .build();
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PrivatorNotificationWorker.class)
                    .setInputData(data)
                    .build();
            WorkManager.getInstance(getApplicationContext()).enqueue(workRequest);
        } else {
            super.onMessageReceived(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
    }
}
