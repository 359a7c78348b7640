/*
 * Reads device time: elapsed time since boot, a UTC calendar set to now, and local wall time.
 */
package com.calravik.retail.android.device;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Clock of the device
 */
public final class Clock {
    public Clock() {}

    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    public Calendar utcCalendar() {
        final Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        c.setTime(new Date());
        return c;
    }

    /**
     * Get time in system default timezone
     */
    public long localTimeMillis() {
        final Date date = new Date();
        int offset = TimeZone.getDefault().getOffset(date.getTime());
        // Adds the default zone's offset at this instant, DST included, so in a zone at UTC+2 the
        // result is 7200000 ms ahead of epoch time.
        return date.getTime() + offset;
    }
}
