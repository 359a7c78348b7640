/*
 * Checks that the SDK facade starts disabled after init. It then checks that each enable and
 * disable turns the scheduled data-update alarm on and off, stores the setting in both the
 * database and shared preferences, and records an event. PlotTesting.reset gives each test fresh
 * singletons. Every call into Plot is followed by PlotTesting.drain, because the work runs on the
 * main looper and the SDK's worker thread rather than inside the call.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;


import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlotTest {
    @Before
    public void setUp() {
        PlotTesting.reset();
    }

    /** The data update alarms set, which run while the SDK is enabled. */
    private static long dataUpdates(Context context) {
        // Counts the scheduled alarms whose pending intent carries the data-update action; the
        // null check skips alarms that have no PendingIntent.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(alarm -> alarm.operation != null
                        && "com.calravik.job.dataupdate".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                .count();
    }

    @Test
    public void initThenEnableAndDisableStartAndStopTheSdkAndPersist() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Plot.init(activity);
        PlotTesting.drain();
        // Init alone must leave the SDK disabled.
        assertFalse(Plot.isEnabled());

        Plot.enable();
        PlotTesting.drain();
        assertTrue(Plot.isEnabled());
        assertEquals(1, dataUpdates(activity));
        // The query runs on the worker thread that owns the database, and the stored flag comes
        // back as the text "true".
        assertEquals(Arrays.asList("true"), PlotTesting.query("SELECT value FROM settings WHERE key = 'PLOT_SERVICE_ENABLED'"));
        assertEquals(Arrays.asList("REPLACE_WITH_YOUR_PUBLIC_TOKEN"),
                PlotTesting.query("SELECT value FROM settings WHERE key = 'PLOT_PUBLIC_KEY'"));

        Plot.disable();
        PlotTesting.drain();
        assertFalse(Plot.isEnabled());
        // The default of true makes a missing key fail this assertion, so it proves that false was
        // actually written.
        assertFalse(activity.getSharedPreferences("_plotSettings", Context.MODE_PRIVATE)
                .getBoolean("PLOT_SERVICE_ENABLED", true));
        assertEquals(Arrays.asList("enable_service", "disable_service"), PlotTesting.query(
                "SELECT type FROM events WHERE type IN ('enable_service', 'disable_service') ORDER BY rowid"));
        assertEquals(0, dataUpdates(activity));

        Plot.enable();
        PlotTesting.drain();
        // A second enable must schedule the alarm again after disable cancelled it, leaving
        // exactly one alarm, not two.
        assertEquals(1, dataUpdates(activity));
    }
}
