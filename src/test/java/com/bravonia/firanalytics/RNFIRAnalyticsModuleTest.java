/*
 * Runs RNFIRAnalytics against the Firebase Analytics SDK inside Robolectric and checks that
 * events, the current screen and a user property arrive. The test grants the network permissions,
 * binds the app's own AppMeasurementService, initialises Firebase, and builds a React host holding
 * only this package. A measurement-event listener records events of origin app as text. await then
 * polls until both events and the screen name have landed before the assertions run.
 */
package com.bravonia.firanalytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.google.android.gms.measurement.AppMeasurementService;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Firebase Analytics keeps the Application it starts with for the whole process, as on a device; other tests start
 * Firebase with theirs, so this test has a sandbox of its own (a configuration of its own).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gms.measurement")
public class RNFIRAnalyticsModuleTest {

  @Test
  public void eventsScreensAndUserPropertiesReachFirebaseAnalytics() throws InterruptedException {
    Application app = RuntimeEnvironment.getApplication();
    // What Android gives the app: its normal permissions, and its own measurement service when bound.
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    // The intent names AppMeasurementService explicitly, and Robolectric is told to hand back that
    // service's binder whenever the app binds to it.
    Intent bind = new Intent("com.google.android.gms.measurement.START").setClass(app, AppMeasurementService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
        Robolectric.buildService(AppMeasurementService.class, bind).create().get().onBind(bind));
    // Firebase is initialised only after the permissions and the service binding are in place.
    FirebaseApp.initializeApp(app);

    ReactInstanceManager host = new ReactInstanceManager(app, Collections.singletonList(new RNFIRAnalyticsPackage()));
    AppMeasurementSdk analytics = AppMeasurementSdk.getInstance(app);
    // The list is synchronized because the listener may be called from Analytics threads while the
    // test thread reads it.
    List<String> appEvents = Collections.synchronizedList(new ArrayList<>());
    // Only events of origin app are kept, so events logged from other origins don't enter the
    // expected list. price is appended only when the event carries it.
    analytics.registerOnMeasurementEventListener((origin, name, params, timestamp) -> {
      if (origin.equals("app")) appEvents.add(name + " product=" + params.getString("product")
          + (params.containsKey("price") ? " price=" + params.getDouble("price") : ""));
    });
    // The host is resumed with a live activity before any call, so the module has a current
    // activity when setCurrentScreen runs.
    host.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());

    host.callMethod("RNFIRAnalytics", "logEvent", "quote_requested", JavaOnlyMap.of("product", "home"));
    // 12.5 goes in as a Double and is read back with getDouble, giving the text price=12.5
    // expected below.
    host.callMethod("RNFIRAnalytics", "logEvent", "quote_priced", JavaOnlyMap.of("product", "home", "price", 12.5));
    host.callMethod("RNFIRAnalytics", "setCurrentScreen", "Quote", "QuoteScreen");
    host.callMethod("RNFIRAnalytics", "setUserProperty", "customer_type", "private");

    // Waits for both events and the screen name, since Analytics records them on its own threads.
    await(() -> appEvents.size() == 2 && "Quote".equals(analytics.getCurrentScreenName()));
    assertEquals(Arrays.asList("quote_requested product=home", "quote_priced product=home price=12.5"), appEvents);
    assertEquals("QuoteScreen", analytics.getCurrentScreenClass());
    assertEquals("private", analytics.getUserProperties(null, null, false).get("customer_type"));
  }

  /** Analytics works on threads of its own and posts back to the main thread. */
  private static void await(BooleanSupplier done) throws InterruptedException {
    // At most 100 rounds of 50 ms each, about five seconds. If the condition never holds, the loop
    // just ends and the assertions below report the failure.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }
}
