/*
 * Robolectric tests of match runs. Each test serves campaigns from a local PlotServer and starts
 * the SDK through start at a fixed position. It then moves the device with PlotTesting.moveTo,
 * passes wall time, and forces new runs by sending the app to the background and back or by firing
 * the alarms the SDK scheduled. Results are read from the notifications shown, the broadcasts of
 * the app's notification filter, the app's geotrigger handlers and the SDK's tables. Every test
 * calls start, which creates the server that tearDown stops.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.app.plotprojectextensions.NotificationData;
import com.android.app.plotprojectextensions.NotificationFilterReceiver;
import com.android.app.plotprojectextensions.PlotNotificationsModule;
import com.calravik.retail.android.a.scheduling.LocationFallbackFactory;
import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.internal.bootstrap.PlotInstanceProvider;
import com.calravik.retail.android.internal.bootstrap.PlotRuntime;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.BroadcastLockFactory;
import com.calravik.retail.android.model.Beacon;
import com.calravik.retail.android.storage.SentEventStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import plot.server.PlotServer;

/** Match runs on positions from the device's LocationManager, and what they raise. */
@RunWith(RobolectricTestRunner.class)
public class PlotMatchingTest {
    /** The app's geotrigger handler: it handles every geotrigger, and notes what it got. */
    public static class HandleAllGeotriggers extends GeotriggerHandlerBroadcastReceiverAsync {
        /**
         * Static so that the receiver instance the system creates and the test share it; it is
         * synchronized because the receiver adds to it while the test polls it, and setUp clears
         * it between tests.
         */
        static final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void handleGeotriggers(List<Geotrigger> geotriggers, GeotriggerHandlerCallback callback) {
            for (Geotrigger geotrigger : geotriggers) {
                // Each entry is the name and the trigger, as in "Arrive enter".
                seen.add(geotrigger.getName() + " " + geotrigger.getTrigger());
            }
            // Passing every geotrigger on reports them handled, which the test later sees as
            // date_opened set in geotrigger_sent.
            callback.passGeotriggers(geotriggers);
        }
    }

    /** An app's geotrigger handler with a fault: it throws on every broadcast. */
    public static class FailingGeotriggerHandler extends BroadcastReceiver {
        static volatile boolean called;

        @Override
        public void onReceive(Context context, Intent intent) {
            called = true;
            // Throwing from onReceive lets the test check that the match run still finishes and
            // gives back its wake lock.
            throw new IllegalStateException("the app's handler failed");
        }
    }

    static String campaign(String id, String extra, String region) {
        // extra is spliced in as is before regions, so it must be empty or end with a comma. The
        // id is also the message: campaign("Welcome", "\"cooldown\": 3600,", r) gives {"id":
        // "Welcome", "message": "Welcome", "cooldown": 3600, "regions": [r]}.
        return "{\"id\": \"" + id + "\", \"message\": \"" + id + "\", " + extra + " \"regions\": [" + region + "]}";
    }

    static String geofence(String id, double latitude) {
        // Every geofence lies in geohash u1kb at longitude 4.0 with a 200 m radius; only the
        // latitude varies.
        return "{\"id\": \"" + id + "\", \"geohash\": \"u1kb\", \"latitude\": " + latitude + ", \"longitude\": 4.0, \"radius\": 200}";
    }

    PlotServer server;
    ActivityController<Activity> activity;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PlotTesting.reset();
        HandleAllGeotriggers.seen.clear();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("plot.server.url");
    }

    /** Starts the app at 52, 4 with the server's campaigns loaded, and waits for the first match run. */
    private void start(String data, Class<?>... receivers) throws Exception {
        for (Class<?> receiver : receivers) {
            // Each class passed is registered for the package name plus .plot.HandleGeotriggers,
            // so a handling receiver and a failing one are reached the same way.
            ComponentName component = new ComponentName(app, receiver);
            String action = "plot.HandleGeotriggers";
            shadowOf(app.getPackageManager()).addReceiverIfNotPresent(component);
            shadowOf(app.getPackageManager()).addIntentFilterForReceiver(component, new IntentFilter(app.getPackageName() + "." + action));
        }
        PlotTesting.grantLocation();
        server = new PlotServer("{\"campaigns\": [" + data + "]}");
        System.setProperty("plot.server.url", server.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup();
        Plot.init(activity.get());
        Plot.enable();
        // Tests begin only after the start position has been matched once.
        awaitMatchRuns(1);
    }

    /** Waits until the given number of match runs have finished (each records its location). */
    private void awaitMatchRuns(int runs) {
        // A run counts as finished when locationhistory has at least that many rows and no match
        // is running; the extra second lets follow-up work from the run settle.
        PlotTesting.await(() -> PlotTesting.query("SELECT timestamp FROM locationhistory").size() >= runs
                && !PlotRuntime.instance.geofenceMatchService.matchRunning);
        PlotTesting.advance(Duration.ofSeconds(1));
    }

    /** The app goes to the background and comes back, which starts a match run at once. */
    private void backToForeground(int runs) {
        // Pausing and stopping, then building a new activity, is the background-and-back pair that
        // starts a run; runs is the total expected so far, not how many are new.
        activity.pause().stop();
        activity = Robolectric.buildActivity(Activity.class).setup();
        awaitMatchRuns(runs);
    }

    /** What the app's notification filter (NotificationFilterReceiver, from the manifest) handed on to JavaScript. */
    private List<String> filtered() {
        List<String> messages = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts with the module's listener action are read, and the bundle needs
            // NotificationData's class loader before its list can be unparcelled.
            if (PlotNotificationsModule.LISTENER_NAME_VALUE.equals(intent.getAction())) {
                Bundle bundle = intent.getBundleExtra(NotificationFilterReceiver.NOTIFICATIONS_BUNDLE_KEY);
                bundle.setClassLoader(NotificationData.class.getClassLoader());
                for (NotificationData data : bundle.<NotificationData>getParcelableArrayList(NotificationFilterReceiver.NOTIFICATIONS_KEY)) {
                    messages.add(data.getMessage());
                }
            }
        }
        return messages;
    }

    private List<String> shown() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing text into "null" rather than failing.
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /** The alarm the SDK set for the action. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are told apart by the action of the intent saved in their PendingIntent; the
            // first match is returned, and having none raises AssertionError.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + action);
    }

    /** Fires the alarm the SDK set for the action, as the system does when it falls due. */
    private void fire(String action) throws Exception {
        // Sending the PendingIntent delivers it at once, without moving the clock.
        alarm(action).operation.send();
    }

    @Test
    public void insideAGeofenceTheFilteredNotificationShowsOnceWithinItsCooldown() throws Exception {
        // The geofence is centred on the start position 52, 4, so the first run shows the
        // notification, which the cooldown of 3600 then holds back.
        start(campaign("Welcome", "\"cooldown\": 3600,", geofence("shop", 52.0)));
        PlotTesting.await(() -> shown().size() == 1);
        assertEquals(Arrays.asList("Welcome"), filtered());

        // Leaving and coming back within the hour shows nothing more
        PlotTesting.moveTo(52.1, 4.0);
        // 52.1 is about 11 km north, outside the 200 m geofence; each move is followed by 10 s of
        // wall time and a new run, runs 2 and 3.
        PlotTesting.passWallTime(10);
        backToForeground(2);
        PlotTesting.moveTo(52.0, 4.0);
        PlotTesting.passWallTime(10);
        backToForeground(3);
        // Exit and re-entry within the cooldown leave one shown notification and one message
        // passed on by the filter.
        assertEquals(Arrays.asList("Welcome"), shown());
        assertEquals(Arrays.asList("Welcome"), filtered());
    }

    @Test
    public void geotriggersReachTheAppsHandlerOnEnterDwellAndExitAndAreMarkedHandled() throws Exception {
        // Three campaigns with handlerType 4 share geofence hall at the start position. The first
        // run raises only Arrive's enter, because Stay needs a minute of dwelling and Leave an
        // exit.
        start(campaign("Arrive", "\"handlerType\": 4,", geofence("hall", 52.0)) + ","
                + campaign("Stay", "\"handlerType\": 4, \"dwellingMinutes\": 1,", geofence("hall", 52.0)) + ","
                + campaign("Leave", "\"handlerType\": 4, \"triggerOnExit\": true,", geofence("hall", 52.0)),
                HandleAllGeotriggers.class);
        PlotTesting.await(() -> HandleAllGeotriggers.seen.size() == 1);
        assertEquals(Arrays.asList("Arrive enter"), HandleAllGeotriggers.seen);

        // A minute later the dwell check falls due
        PlotTesting.passWallTime(60);
        // The dwell check starts when the alarm the SDK scheduled for it is fired.
        fire("com.calravik.job.dwell");
        PlotTesting.await(() -> HandleAllGeotriggers.seen.size() == 2);
        assertEquals("Stay dwell", HandleAllGeotriggers.seen.get(1));

        PlotTesting.moveTo(52.1, 4.0);
        PlotTesting.passWallTime(10);
        backToForeground(3);
        PlotTesting.await(() -> HandleAllGeotriggers.seen.size() == 3);
        assertEquals("Leave exit", HandleAllGeotriggers.seen.get(2));
        // date_opened set on all three geotrigger_sent rows shows each geotrigger was marked
        // handled.
        PlotTesting.await(() -> PlotTesting.query("SELECT name FROM geotrigger_sent WHERE date_opened IS NOT NULL").size() == 3);
    }

    @Test
    public void aGeotriggerHandlerThatThrowsStillLetsTheRunReleaseItsWakeLock() throws Exception {
        // called is static and volatile because the receiver sets it and await reads it; it is
        // reset first in case a previous test set it.
        FailingGeotriggerHandler.called = false;
        start(campaign("Arrive", "\"handlerType\": 4,", geofence("hall", 52.0)), FailingGeotriggerHandler.class);
        PlotTesting.await(() -> FailingGeotriggerHandler.called);
        // Draining lets the run finish after the handler threw; then every lock the factory still
        // tracks must have let go of its wake lock.
        PlotTesting.drain();
        for (BroadcastLockFactory.LockHandle lock : ((BroadcastLockFactory) PlotInstanceProvider.getInstance(app)).locksById.values()) {
            assertFalse(lock.tag, lock.wakeLock.isHeld());
        }
    }

    @Test
    public void tappingANotificationOpensItsLandingPageOrAppLinkAndRecordsTheOpen() throws Exception {
        // The escaped JSON becomes the campaign's data, naming an app URL and package. The
        // ResolveInfo makes a VIEW intent for that URL and package resolve to an activity.
        String appLink = "{\\\"androidAppUrl\\\": \\\"shop://offer\\\", \\\"androidPackageName\\\": \\\"com.example.shop\\\"}";
        Intent offer = new Intent(Intent.ACTION_VIEW, Uri.parse("shop://offer")).setPackage("com.example.shop");
        ResolveInfo shop = new ResolveInfo();
        shop.activityInfo = new ActivityInfo();
        shop.activityInfo.packageName = "com.example.shop";
        shop.activityInfo.name = "com.example.shop.OfferActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(offer, shop);
        // handlerType 2 carries a landing-page URL and 3 an app link; both geofences cover the
        // start position, so two notifications show.
        start(campaign("Page", "\"handlerType\": 2, \"data\": \"https://example.com/page\",", geofence("hall", 52.0)) + ","
                + campaign("Link", "\"handlerType\": 3, \"data\": \"" + appLink + "\",", geofence("hall", 52.0)));
        PlotTesting.await(() -> shown().size() == 2);
        // Started on their own: Robolectric doesn't record the activities a TaskStackBuilder starts
        PlotTesting.execute("UPDATE settings SET value = 'false' WHERE key = 'PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK'");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> opened = new ArrayList<>();
        // Each content intent is sent and drained, then the started activity is noted as its class
        // name, or its package when it has no component, followed by its data. Sorting removes any
        // dependence on notification order.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            notification.contentIntent.send();
            PlotTesting.drain();
            Intent started = shadowOf(app).getNextStartedActivity();
            opened.add(started.getComponent() != null ? started.getComponent().getClassName() + " " + started.getData()
                    : started.getPackage() + " " + started.getData());
        }
        Collections.sort(opened);
        assertEquals(Arrays.asList("com.calravik.retail.android.LandingPageActivity https://example.com/page",
                "com.example.shop shop://offer"), opened);
        // Each open sets date_opened on its notification_sent row and adds one notification_viewed
        // event.
        PlotTesting.await(() -> PlotTesting.query("SELECT message FROM notification_sent WHERE date_opened IS NOT NULL").size() == 2);
        assertEquals(2, PlotTesting.query("SELECT id FROM events WHERE type = 'notification_viewed'").size());
    }

    @Test
    public void outsideEveryGeofenceNothingShowsUntilTheDeviceMovesIn() throws Exception {
        // The centre at 52.01 is about 1.1 km north of the start, beyond the 200 m radius, so the
        // first run shows nothing.
        start(campaign("Welcome", "", geofence("shop", 52.01)));
        assertEquals(0, shown().size());
        // The app applies its configuration, as a config hook does: with debug on, the console follows the runs
        Plot.applyConfiguration(app, new PlotConfiguration((String) null), false, false);

        // Moving onto the centre and running again shows the notification.
        PlotTesting.moveTo(52.01, 4.0);
        PlotTesting.passWallTime(10);
        backToForeground(2);
        PlotTesting.await(() -> shown().size() == 1);
        assertEquals(Arrays.asList("Welcome"), filtered());
        // The debug console tells how far inside the geofence the device is, and when its notification came
        PlotTesting.await(() -> !PlotTesting.query("SELECT id FROM notification_status WHERE is_latest_match_run = 0").isEmpty());
        WebView console = new WebView(activity.get());
        ConsoleFragment.NativeFragment.loadConsole(console, activity.get(), new SwipeRefreshLayout(activity.get()));
        // loadConsole fills the WebView asynchronously, so the test waits for its
        // loadDataWithBaseURL call.
        PlotTesting.await(() -> shadowOf(console).getLastLoadDataWithBaseURL() != null);
        String page = shadowOf(console).getLastLoadDataWithBaseURL().data;
        // At the centre of a 200 m geofence the distance to its edge is the full radius, 200m.
        assertTrue(page, page.contains(PlotUtils.tableRow("Distance to edge", "200m (inside)")));
        // (?s) lets .* span lines; the received time must be an HH:MM:SS clock value.
        assertTrue(page, page.matches("(?s).*Last received:</th>\\s*<td>\\d\\d:\\d\\d:\\d\\d</td>.*"));
    }

    @Test
    public void theFallbackScheduleRequestsTheNextPositionAndASignificantMoveStartsARun() throws Exception {
        start(campaign("Welcome", "", geofence("shop", 52.01)));
        // The runtime's provider factory is the fallback one, whose schedule is driven by the
        // alarms fired below.
        assertTrue(PlotRuntime.instance.providerFactory instanceof LocationFallbackFactory);
        // One position in the history is too few to tell the speed: the next comes after the
        // shortest interval, 5 s
        long due = alarm("com.calravik.scheduled-location-update").triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue(String.valueOf(due), due > 0 && due <= 5000);
        PlotTesting.passWallTime(10);
        // Firing the scheduled update after 10 s gives the second run.
        fire("com.calravik.scheduled-location-update");
        awaitMatchRuns(2);

        PlotTesting.moveTo(52.01, 4.0);
        PlotTesting.passWallTime(10);
        // After moving into the geofence, the significant-location-change alarm starts the third
        // run, and that run shows the notification.
        fire("com.calravik.fallback-slc");
        awaitMatchRuns(3);
        PlotTesting.await(() -> shown().size() == 1);
    }

    @Test
    public void anExternalRegionTriggerAndABeaconMatchRunGoThroughTheirMatchers() throws Exception {
        UUID uuid = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
        // Counter's region has no coordinates, only properties with store 12; Aisle's region is a
        // beacon with this uuid, major 1 and minor 2. Neither matches a position, so the first run
        // shows nothing.
        start(campaign("Counter", "", "{\"id\": \"till\", \"geohash\": \"u1kb\", \"properties\": {\"store\": \"12\"}}") + ","
                + campaign("Aisle", "", "{\"id\": \"shelf\", \"geohash\": \"u1kb\", \"beacon\": {\"uuid\": \"" + uuid + "\", \"major\": 1, \"minor\": 2}}"));
        assertEquals(0, shown().size());

        // An enter with store 13 matches no region; the one with store 12 matches Counter, so
        // exactly one notification appears.
        Plot.api.handleTrigger(Collections.singletonList(Collections.singletonMap("store", "13")), TriggerType.ENTER, null);
        Plot.api.handleTrigger(Collections.singletonList(Collections.singletonMap("store", "12")), TriggerType.ENTER, null);
        PlotTesting.await(() -> shown().size() == 1);
        assertEquals(Arrays.asList("Counter"), shown());
        // The notification keeps the trigger's properties, as a geotrigger does
        PlotTesting.await(() -> !PlotTesting.query("SELECT trigger_properties FROM notification_sent").isEmpty());
        // encodeMap gives the stored form of the trigger properties, compared with the column as
        // read back.
        assertEquals(Arrays.asList(SentEventStore.encodeMap(Collections.singletonMap("store", "12"))),
                PlotTesting.query("SELECT trigger_properties FROM notification_sent"));

        // The beacon monitor of a device with one reports the beacon seen
        CallCompletion lock = ((BroadcastLockFactory) PlotInstanceProvider.getInstance(app)).newLock("BeaconMonitor");
        PlotRuntime.instance.asyncRunner.enqueue(() -> {
            PlotRuntime.instance.regionMatchHandler.onBeaconTriggers(
                    Collections.singletonList(new Beacon(uuid, 1, 2)), Collections.<Beacon>emptyList(), lock);
            lock.onComplete("BeaconMonitor");
        });
        PlotTesting.await(() -> shown().size() == 2);
        assertTrue(shown().contains("Aisle"));
    }
}
