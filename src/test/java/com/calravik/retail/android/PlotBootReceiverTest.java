/*
 * Robolectric test of a reboot: an SDK started and enabled through Plot, then stripped of its
 * scheduled alarms and its runtime, must come back up and stay enabled after an
 * ACTION_BOOT_COMPLETED broadcast.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.bootstrap.PlotRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PlotBootReceiverTest {
    @Test
    public void afterARebootAnEnabledSdkStartsAgain() {
        PlotTesting.reset();
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        Plot.init(Robolectric.buildActivity(Activity.class).setup().get());
        Plot.enable();
        PlotTesting.drain();
        assertTrue(Plot.isEnabled());

        // A reboot: the process and the alarms are gone
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Cancelling each scheduled PendingIntent and then resetting leaves neither alarms nor
            // a runtime, so only the boot broadcast can bring them back.
            alarmManager.cancel(alarm.operation);
        }
        PlotTesting.reset();

        // setPackage limits the broadcast to this app's receivers; the wait ends once
        // PlotRuntime.instance exists again and at least one alarm has been rescheduled.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        PlotTesting.await(() -> PlotRuntime.instance != null && !alarms.getScheduledAlarms().isEmpty());
        assertTrue(Plot.isEnabled());
    }
}
