/*
 * Robolectric test of the event queue. Events go into the local events table after passing the
 * app's EventFilterBroadcastReceiver, and they are sent to a local PlotServer when the SDK syncs.
 * The filter is registered with the shadow package manager under the package name plus
 * .plot.FilterEvents. The server URL reaches the SDK through the plot.server.url system property,
 * which tearDown clears after stopping the server.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import plot.server.PlotServer;

@RunWith(RobolectricTestRunner.class)
public class PlotEventQueueTest {
    /** The app's event filter: it drops the background events. */
    public static class DropBackgroundEvents extends EventFilterBroadcastReceiver {
        @Override
        public List<Event> filterEvents(List<Event> events) {
            List<Event> kept = new ArrayList<>();
            for (Event event : events) {
                // Only events whose extra has action_name app_in_background are left out; the
                // returned list keeps the others in their order.
                if (!"app_in_background".equals(event.getExtra().get("action_name"))) {
                    kept.add(event);
                }
            }
            return kept;
        }
    }

    PlotServer server;

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("plot.server.url");
    }

    private boolean sent(String type) {
        // The server's list is copied before iterating, since the server may add events while the
        // test polls.
        for (JSONObject event : new ArrayList<>(server.events)) {
            if (type.equals(event.optString("eventType"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when no event the server received still has its localId among the ids in the events
     * table, and also true when nothing has been sent.
     */
    private boolean sentIdsLeftTheQueue() {
        List<String> queued = PlotTesting.query("SELECT id FROM events");
        for (JSONObject event : new ArrayList<>(server.events)) {
            if (queued.contains(event.optString("localId"))) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void recordedEventsPassTheAppFilterAndGoWithTheNextSync() throws Exception {
        PlotTesting.reset();
        PlotTesting.grantLocation();
        server = new PlotServer("{}");
        System.setProperty("plot.server.url", server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        ComponentName filter = new ComponentName(app, DropBackgroundEvents.class);
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(filter);
        // The SDK finds the filter by this intent action, so the receiver needs both the
        // registration and the intent filter.
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(filter, new IntentFilter(app.getPackageName() + ".plot.FilterEvents"));

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        Plot.init(first.get());
        // Stopping the first activity and starting a second sends the app to the background and
        // back, which records the attribution events the filter sees.
        first.pause().stop();
        Robolectric.buildActivity(Activity.class).setup();
        PlotTesting.await(() -> PlotTesting.query("SELECT type FROM events").contains("phone_state")
                && PlotTesting.query("SELECT extra FROM events WHERE type = 'attribution'").toString().contains("app_in_foreground"));
        // The extra second lets late writes land before the stored attribution events are checked
        // for the dropped background event.
        PlotTesting.advance(Duration.ofSeconds(1));
        List<String> stored = PlotTesting.query("SELECT extra FROM events WHERE type = 'attribution'");
        assertFalse(stored.toString(), stored.toString().contains("app_in_background"));

        // Enabling starts the sync that sends the queued events.
        Plot.enable();
        // Sent, and then gone from the queue
        PlotTesting.await(() -> sent("phone_state") && sentIdsLeftTheQueue());
        assertTrue(sent("attribution"));
    }
}
