/*
 * Schedules alarms that wake the device, timed on the Clock's elapsed-since-boot time, with
 * intervals given in seconds and converted to milliseconds.
 */
package com.calravik.retail.android.device;

import android.app.AlarmManager;
import android.app.PendingIntent;

public final class AlarmScheduler {
    public final AlarmManager alarmManager;
    public final Clock clock;

    public AlarmScheduler(AlarmManager alarmManager, Clock clock) {
        this.alarmManager = alarmManager;
        this.clock = clock;
    }

    public void scheduleOneShot(long interval, PendingIntent pendingIntent) {
        // An interval of 30 puts the alarm at now plus 30000 ms, unaffected by wall-clock changes.
        final long nextAlarmAt = clock.elapsedRealtime() + 1000*interval;
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextAlarmAt, pendingIntent);
    }

    public void scheduleRepeating(long interval, PendingIntent pendingIntent){
        final long nextAlarmAt = clock.elapsedRealtime() + 1000*interval;
        // The first firing and the period both equal the interval, and the system may shift each
        // firing to batch it.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextAlarmAt, 1000*interval, pendingIntent);
    }
}
