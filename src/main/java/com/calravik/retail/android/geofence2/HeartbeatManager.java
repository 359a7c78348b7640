/*
 * Sends a heartbeat event when no heartbeat date is stored for the current calendar day, checking
 * whenever a region is entered or left. sendHeartbeatIfDue compares the stored
 * PLOT_LAST_HEARTBEAT_DATE with today and, if due, hands an AppStateReporter to the scheduler. Its
 * callback logs the heartbeat with the map it receives and then stores the new date.
 * heartbeatPending is the shared guard that stops a second collection from starting while one is
 * outstanding.
 */
package com.calravik.retail.android.geofence2;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.executor.PermissionObserver;
import com.calravik.retail.android.executor.RegionListener;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.context.EventStore;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.internal.util.ValueCallback;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class HeartbeatManager implements RegionListener {
    public final EventStore sender;
    public final Clock clock;
    public final NotificationManagerCompat notificationManager;
    public final LogSource preferences;
    public final PermissionObserver scheduler;
    public final Context context;
    /**
     * True from the moment a collection is scheduled until its callback stores the date.
     * compareAndSet lets only one caller make the false-to-true switch.
     */
    private final AtomicBoolean heartbeatPending = new AtomicBoolean(false);

    public HeartbeatManager(EventStore sender, Clock clock, NotificationManagerCompat notificationManager, LogSource preferences, PermissionObserver scheduler, Context context) {
        this.sender = sender;
        this.clock = clock;
        this.notificationManager = notificationManager;
        this.preferences = preferences;
        this.scheduler = scheduler;
        this.context = context;
    }

    public final void sendHeartbeatIfDue() {
        Option<Date> lastHeartbeat = ((SettingsStore) preferences).getDateSetting("PLOT_LAST_HEARTBEAT_DATE");

        boolean heartbeatDue;
        if (!lastHeartbeat.isEmpty()) {
            Date date = lastHeartbeat.get();
            Calendar today = clock.utcCalendar();
            // The stored date is read in the same time zone as today from the injected clock.
            Calendar last = Calendar.getInstance(today.getTimeZone());
            last.setTime(date);
            // Due when the year or day of year differs: last sent at 23:30 on day 100 and checked
            // at 00:10 on day 101 is due, though under an hour has passed.
            heartbeatDue = !(last.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && last.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR));
        } else {
            // With no stored date, as before the first heartbeat, one is due.
            heartbeatDue = true;
        }
        if (heartbeatDue && heartbeatPending.compareAndSet(false, true)) {
            ValueCallback callback = new ValueCallback() {
                @Override
                public void accept(Object value) {
                    HashMap heartbeatParams = (HashMap) value;
                    sender.logEvent("heartbeat", new Date(), heartbeatParams);
                    SettingsStore settingsStore = (SettingsStore) preferences;
                    // The date is stored only after the event is logged. If the reporter never
                    // calls back, the heartbeat stays due but is not scheduled again by this instance.
                    settingsStore.putString("PLOT_LAST_HEARTBEAT_DATE", settingsStore.dateFormat.format(new Date()));
                    heartbeatPending.set(false);
                }
            };
            // Collection runs on the background executor. Checks made before the callback stores
            // the date find a heartbeat already pending and schedule nothing.
            scheduler.observePermission(new AppStateReporter(this, callback));
        }

    }

    /**
     * Both region transitions only trigger the daily check; the trace and context are not used.
     */
    @Override public void onEnter(CallCompletion trace, Option<PlotContext> plotContext) { sendHeartbeatIfDue(); }
    @Override public void onExit(CallCompletion trace, Option<PlotContext> plotContext) { sendHeartbeatIfDue(); }
}
