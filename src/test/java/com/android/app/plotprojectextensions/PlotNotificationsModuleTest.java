/*
 * Checks the PlotNotifications bridge module against a local PlotServer serving two campaigns.
 * setUp resets Plot, gives it the server's address through a system property, grants location and
 * starts MainActivity so the React host exists. tearDown stops the server and clears the property.
 * One test enables Plot and waits for its single GATHER_NOTIFICATIONS event. The other feeds an
 * empty batch straight to NotificationFilterReceiver.
 */
package com.android.app.plotprojectextensions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.app.MainActivity;
import com.android.app.MainActivityTest;
import com.calravik.retail.android.PlotTesting;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import plot.server.PlotServer;

@RunWith(RobolectricTestRunner.class)
public class PlotNotificationsModuleTest {
  /**
   * Two campaigns with one region each: welcome in office, and offer in shop. Their ids and
   * messages make up the keys and values of the expected event.
   */
  static final String DATA = "{\"campaigns\": ["
      + "{\"id\": \"welcome\", \"message\": \"Welcome\", \"data\": \"https://example.com\", \"regions\": ["
      + "{\"id\": \"office\", \"geohash\": \"u14zg\", \"latitude\": 52.0, \"longitude\": 4.0, \"radius\": 200, \"label\": \"Office\"}]},"
      + "{\"id\": \"offer\", \"message\": \"Offer\", \"data\": \"offer\", \"regions\": ["
      + "{\"id\": \"shop\", \"geohash\": \"u14zg\", \"latitude\": 52.001, \"longitude\": 4.0, \"radius\": 300, \"label\": \"Shop\"}]}]}";

  PlotServer server;
  ReactInstanceManager host;

  @Before
  public void setUp() throws Exception {
    MainActivityTest.readPlayServicesVersion();
    PlotTesting.reset();
    server = new PlotServer(DATA);
    // Set before the activity is built below, and cleared in tearDown so later tests don't inherit
    // it.
    System.setProperty("plot.server.url", server.baseUrl());
    PlotTesting.grantLocation();
    Robolectric.buildActivity(MainActivity.class).setup();
    host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  @After
  public void tearDown() {
    server.stop();
    System.clearProperty("plot.server.url");
  }

  private Object isEnabled() {
    PromiseImpl promise = new PromiseImpl();
    host.callMethod("PlotNotifications", "isEnabled", promise);
    // The value is read at once, without idling; the assertions expect the promise to be resolved
    // by the time callMethod returns.
    return promise.getValue();
  }

  @Test
  public void enabledPlotOffersTheNotificationsOfTheRegionItIsInToJavaScriptInOneEvent() {
    assertEquals(false, isEnabled());
    host.callMethod("PlotNotifications", "enable");
    // Polls until the first event has arrived; only then is the module expected to report itself
    // enabled.
    PlotTesting.await(() -> !host.getEmittedEvents("GATHER_NOTIFICATIONS").isEmpty());
    assertEquals(true, isEnabled());
    // The device stands in both regions of the campaigns the Plot server sends: one batch, one event
    assertEquals(Collections.singletonList(JavaOnlyMap.of("welcome;office", "Welcome", "offer;shop", "Offer")),
        host.getEmittedEvents("GATHER_NOTIFICATIONS"));

    host.callMethod("PlotNotifications", "disable");
    // drain lets Plot finish disabling before isEnabled is asked again.
    PlotTesting.drain();
    assertEquals(false, isEnabled());
  }

  @Test
  public void anEmptyBatchComesBackAsAnEmptyMap() {
    NotificationFilterReceiver receiver = new NotificationFilterReceiver();
    // The context is set by hand because the receiver is built directly here rather than delivered
    // by Android.
    receiver.context = RuntimeEnvironment.getApplication();
    receiver.filterNotifications(Collections.emptyList());
    shadowOf(Looper.getMainLooper()).idle();
    // An empty batch still emits exactly one event, and that event carries an empty map.
    assertEquals(Collections.singletonList(new JavaOnlyMap()), host.getEmittedEvents("GATHER_NOTIFICATIONS"));
  }
}
