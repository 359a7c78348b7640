/*
 * Handles the close-background intent for a foreground sticky service and starts that service. On
 * the close action, it calls complete on a copy of every registered Completion, then launches the
 * app's launch activity in a new task. StickyNotificationConnection is such a Completion: it
 * removes itself and, if it holds a binder and a connection, unbinds, leaves the foreground state
 * and stops the service. startStickyService chooses the start call by SDK level, and
 * hasForegroundPermission checks FOREGROUND_SERVICE on API 28 and later.
 */
package com.calravik.retail.android.context;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.calravik.retail.android.core.BroadcastMarker;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core.IntentHandler;
import com.calravik.retail.android.core2.LogClock;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.device.NotificationSource;
import com.calravik.retail.android.internal.util.LifecycleListener;
import com.calravik.retail.android.internal.util.PlotLog;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class StickyNotificationHandler implements Callbacks, IntentHandler {

    /**
     * Completions run on the next close intent; a StickyNotificationConnection leaves this list
     * when completed, so it runs at most once.
     */
    public final List<Completion> listeners = new LinkedList<>();
    public boolean stopped = false;

    public final Context context;
    public final NotificationSource eventManager;
    public final BroadcastMarker settings;
    public final LogClock notificationStore;
    public final LogSource eventLogger;
    public final LifecycleListener logger;
    /** Set once the emulator-testing connection check is scheduled. */
    public boolean followUpScheduled = false;


    public StickyNotificationHandler(Context context,
                                     NotificationSource eventManager,
                                     BroadcastMarker settings,
                                     LogClock notificationStore,
                                     LogSource eventLogger,
                                     LifecycleListener logger) {

        this.context = context;
        this.eventManager = eventManager;
        this.settings = settings;
        this.notificationStore = notificationStore;
        this.eventLogger = eventLogger;
        this.logger = logger;
    }

    @Override
    public Collection<String> getTags() {
        // This is the only action registered, and handle checks it again before acting; other
        // actions do nothing.
        return Collections.singletonList("com.calravik.close-background");
    }

    @Override
    public void handle(Intent clickIntent, @SuppressWarnings("unused") CallCompletion onComplete) {
        if ("com.calravik.close-background".equals(clickIntent.getAction())) {
            // Notify every registered listener, iterating over a copy since listeners remove themselves
            for (Completion listener : new LinkedList<>(listeners)) {
                listener.complete();
            }

            // Launch the main activity

            try {
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity, in which case nothing is started.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (intent != null) {
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that
                    // is not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } catch (ActivityNotFoundException ex) {
                // A missing activity is logged rather than thrown, so the completions already run
                // are not undone.
                PlotLog.logError(context, "StickyNotification", "Failed to show main activity", ex);
            }
        }
    }

    /**
     * Hands the bound Service back to the client so the connection can stop it directly.
     */
    public static class ServiceBinder extends Binder {
        public final Service service;

        public ServiceBinder(Service service) {
            this.service = service;
        }
    }

    public class LegacyServiceStarter implements ServiceStarter {
        @Override
        public void startService(Context context, Intent notification) {
            context.startService(notification);
        }
    }

    /**
     * Only usable on API 26 and later, where startForegroundService exists; startStickyService
     * selects it by SDK level.
     */
    @TargetApi(26)
    public class ForegroundServiceStarter implements ServiceStarter {
        @Override
        public void startService(Context context, Intent notification) {
            context.startForegroundService(notification);
        }
    }

    public interface ServiceStarter {
        void startService(Context context, Intent notification);
    }

    public class StickyNotificationConnection implements Completion {
        public ServiceBinder serviceBinder;
        public ServiceConnection connection;

        @Override
        public void complete() {
            // Removing first keeps a later close intent from reaching this completion again.
            listeners.remove(this);

            // Both must be set; serviceBinder is then cleared, so a repeated complete does
            // nothing.
            if (serviceBinder != null && connection != null) {
                context.unbindService(connection);
                // stopForeground(true) also removes the foreground notification before stopSelf
                // ends the service.
                serviceBinder.service.stopForeground(true);
                serviceBinder.service.stopSelf();
                serviceBinder = null;
            }
        }
    }

    public final void startStickyService(Intent notification) {
        ServiceStarter serviceStarter;
        // On API 26 and later, a service started from the background must go through
        // startForegroundService and then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= 26) {
            serviceStarter = new ForegroundServiceStarter();
        }
        else {
            serviceStarter = new LegacyServiceStarter();
        }

        serviceStarter.startService(this.context, notification);
    }

    public final boolean hasForegroundPermission() {
        // Before API 28, FOREGROUND_SERVICE does not need to be requested, so true is returned
        // without a check.
        if (Build.VERSION.SDK_INT < 28) {
            return true;
        }

        if (ContextCompat.checkSelfPermission(this.context, "android.permission.FOREGROUND_SERVICE") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        else {
            PlotLog.logWarning(this.context, "StickyNotification", "Cannot start foreground service. Missing permission 'android.permission.FOREGROUND_SERVICE'.");
            return false;
        }
    }
}
