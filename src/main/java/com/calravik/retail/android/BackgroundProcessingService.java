/*
 * Android service that gives every binding client the same StickyNotificationHandler.ServiceBinder
 * built around this service, and returns START_STICKY so the system recreates the service after
 * killing it.
 */
package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calravik.retail.android.context.StickyNotificationHandler;

public final class BackgroundProcessingService extends Service {
  public StickyNotificationHandler.ServiceBinder binder =
      new StickyNotificationHandler.ServiceBinder(this);

  @Override
  public IBinder onBind(final Intent intent) {
    return binder;
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    return START_STICKY;
  }
}
