/*
 * Robolectric tests of syncing with the server. A local PlotServer answers with DATA, two
 * campaigns of one region each. The tests check the authorization sent, the events sent and then
 * dropped from the queue, and the rows stored, or, when the server is down, the error event and
 * the retry alarm. setUp resets the SDK, creates the server and grants location; each test sets
 * plot.server.url before start, and tearDown clears it.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

import plot.server.PlotServer;

@RunWith(RobolectricTestRunner.class)
public class PlotSyncTest {
    /**
     * The arrival campaign has handlerType 4, which the first test expects in the campaign table;
     * both regions share one geohash.
     */
    static final String DATA = "{\"campaigns\": ["
            + "{\"id\": \"welcome\", \"message\": \"Welcome\", \"data\": \"https://example.com\", \"regions\": ["
            + "{\"id\": \"office\", \"geohash\": \"u173z\", \"latitude\": 52.3, \"longitude\": 4.9, \"radius\": 200, \"label\": \"Office\"}]},"
            + "{\"id\": \"arrival\", \"message\": \"Arrival\", \"data\": \"arrived\", \"handlerType\": 4, \"regions\": ["
            + "{\"id\": \"station\", \"geohash\": \"u173z\", \"latitude\": 52.31, \"longitude\": 4.91, \"radius\": 300, \"label\": \"Station\"}]}]}";

    PlotServer server;

    @Before
    public void setUp() throws Exception {
        PlotTesting.reset();
        server = new PlotServer(DATA);
        PlotTesting.grantLocation();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("plot.server.url");
    }

    private void start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Plot.init(activity);
        Plot.enable();

    }

    @Test
    public void syncSendsQueuedEventsAndStoresTheAnsweredNotifications() {
        System.setProperty("plot.server.url", server.baseUrl());
        start();
        // Two rows in notification, one per region, show the server's answer was stored.
        PlotTesting.await(() -> PlotTesting.query("SELECT geofence_id FROM notification").size() == 2);

        // Basic authorization with an empty user name and the token as password, encoded without
        // line breaks.
        assertEquals("Basic " + Base64.encodeToString(":REPLACE_WITH_YOUR_PUBLIC_TOKEN".getBytes(), Base64.NO_WRAP),
                server.lastAuthorization);
        assertTrue(server.events.stream().anyMatch(e -> "enable_service".equals(e.optString("eventType"))));
        assertEquals(Arrays.asList("office", "station"),
                PlotTesting.query("SELECT geofence_id FROM notification ORDER BY geofence_id"));
        assertEquals(Arrays.asList("4"), PlotTesting.query("SELECT handler_type FROM campaign WHERE server_id = 'arrival'"));
        // The events that were sent are gone from the queue
        assertEquals(0, PlotTesting.query("SELECT id FROM events WHERE type = 'enable_service'").size());
    }

    @Test
    public void failedSendIsReportedAndARetryIsScheduled() {
        // The server is stopped before its URL is read, so nothing answers there and the sync
        // fails.
        server.stop();
        System.setProperty("plot.server.url", server.baseUrl());
        start();
        PlotTesting.await(() -> !PlotTesting.query("SELECT extra FROM events WHERE type = 'error'").isEmpty());

        // The failed sync leaves the minimum update interval setting at 300, read back as text.
        assertEquals(Arrays.asList("300"),
                PlotTesting.query("SELECT value FROM settings WHERE key = 'PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL'"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Alarms without a PendingIntent are skipped before the saved intent's action is compared.
        PlotTesting.await(() -> alarms.getScheduledAlarms().stream().anyMatch(a -> a.operation != null && "com.calravik.job.dataupdate-retry"
                .equals(shadowOf(a.operation).getSavedIntent().getAction())));
    }
}
