/*
 * A service that clients bind to for a StickyNotificationHandler.ServiceBinder wrapping this
 * instance; being started does no work of its own.
 */
package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calravik.retail.android.context.StickyNotificationHandler;

/**
 * Kept in the foreground, with its warning notification, while emulator testing runs.
 */
public final class EmulatorTestingService extends Service {
    public StickyNotificationHandler.ServiceBinder binder = new StickyNotificationHandler.ServiceBinder(this);

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }
}
