/*
 * Runs an hourly, alarm-driven fallback that asks FallbackLocationDao for one fix and passes the
 * answer to the base trigger's movement check. activate schedules a repeating broadcast with the
 * fallback action, and deactivate cancels it. handle reacts to that action by marking the job
 * started and making the request through an SlcTriggerCallback, which completes the job.
 * Scheduling and cancelling each rebuild the same PendingIntent, so both refer to one alarm.
 */
package com.calravik.retail.android.a.scheduling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.context.NotificationStore;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.device.AlarmScheduler;
import com.calravik.retail.android.device.AppContext;
import com.calravik.retail.android.executor.LocationTrigger;
import com.calravik.retail.android.model.PlotContext;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.storage.DatabaseHelper;

import java.util.Collection;
import java.util.Collections;

public final class FallbackSlcScheduler extends LocationTrigger {

    public Context context;
    public AppContext contextHolder;
    public AlarmScheduler alarmScheduler;
    public final DatabaseHelper database;
    public final FallbackLocationDao locationDao;

    public FallbackSlcScheduler(Context context,
                                AppContext contextHolder,
                                LogSource preferences,
                                AlarmScheduler alarmScheduler,
                                DatabaseHelper database,
                                FallbackLocationDao locationDao,
                                NotificationStore jobScheduler) {
        super(context, preferences, jobScheduler);
        this.context = context;
        this.contextHolder = contextHolder;
        this.alarmScheduler = alarmScheduler;
        this.database = database;
        this.locationDao = locationDao;
    }

    /**
     * Neither the requested interval nor the callback is used; the period is fixed.
     */
    @Override
    public void activate(int intervalSeconds, CallCompletion callback) {
        // Every hour: scheduleRepeating takes seconds, 60 × 60 = 3,600.
        alarmScheduler.scheduleRepeating(60L * 60L, createFallbackIntent());
    }

    @Override
    public void deactivate(CallCompletion callback) {
        // Cancelling finds the alarm because createFallbackIntent yields an equal PendingIntent:
        // same action, component and request code 0.
        alarmScheduler.alarmManager.cancel(createFallbackIntent());

    }

    public final PendingIntent createFallbackIntent() {
        Intent intent = new Intent("com.calravik.fallback-slc", null, context, PlotBroadcastHandler.class);
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and replaces its extras
        // instead of creating another.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(contextHolder.context, 0, intent, flags);
        return pendingIntent;
    }

    @Override
    public void handle(final Intent intent, final CallCompletion callback) {
        // Other actions are ignored and the callback is left untouched.
        if ("com.calravik.fallback-slc".equals(intent.getAction())) {
            // SlcTriggerCallback later passes this same tag to onComplete, pairing start and end
            // of the job.
            callback.onStart("FallbackSlcTrigger");
            SlcTriggerCallback request = new SlcTriggerCallback(this, callback);
            locationDao.requestLocation(request, EmptyOption.<PlotContext>empty());
        }
    }

    @Override
    public Collection<String> getTags() {
        // The one tag equals the alarm's action, so only fallback broadcasts are routed here.
        return Collections.singletonList("com.calravik.fallback-slc");
    }

}
