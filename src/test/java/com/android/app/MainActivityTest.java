/*
 * Robolectric tests of app startup: the application's React Native networking and Facebook SDK
 * settings, and what MainActivity does when it starts. setUp reads the Play services version
 * first, then clears the Plot and push-notification state so no test inherits the previous one's.
 * One test starts the activity from a tapped-notification intent. It checks the React root view,
 * the portrait lock, the initial notification handed to JavaScript, and the secure flag across
 * pause and resume. A tablet configuration checks that orientation stays free.
 */
package com.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bravonia.pushnotifications.PushMessagingService;
import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotTesting;
import com.facebook.FacebookSdk;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.soloader.SoLoader;
import com.google.android.gms.common.GoogleApiAvailability;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import java.util.Collections;

import okhttp3.CertificatePinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Before
  public void setUp() {
    readPlayServicesVersion();
    PlotTesting.reset();
    // PushMessagingService is reached through getInstance, so without this its initial
    // notification would carry into the next test.
    PushMessagingService.getInstance().clearInitialNotification();
  }

  /**
   * Google Play services reads the app's manifest version once per process and keeps it. Read here, on the main
   * thread, before the React host exists: Firebase Analytics' worker (the host's RNFIRAnalytics module starts it)
   * would otherwise read it in the background, and a read that falls between two tests, while Robolectric sets up
   * the next application, keeps 0, so that Plot fails in every later test.
   */
  public static void readPlayServicesVersion() {
    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication());
  }

  @Test
  public void applicationConfiguresReactNetworkingAndFacebook() {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    assertTrue(SoLoader.isInitialized());
    // The client React Native's networking gets must carry a pinner other than OkHttp's empty
    // default, which shows the app's own client factory is in place.
    assertNotEquals(CertificatePinner.DEFAULT, OkHttpClientProvider.createClient(app).certificatePinner());
    assertTrue(FacebookSdk.getAutoLogAppEventsEnabled());
    assertTrue(FacebookSdk.getAdvertiserIDCollectionEnabled());
  }

  @Test
  public void startShowsTheAppInPortraitRecordsTheTappedNotificationAndHidesTheScreenWhilePaused() {
    // These extras act as the tapped notification. They come back in the event below, with
    // appState set to background.
    Intent tap = new Intent(Intent.ACTION_MAIN).putExtra("title", "Claim update").putExtra("claim", "42");
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
    MainActivity activity = controller.get();

    ViewGroup content = activity.findViewById(android.R.id.content);
    // The first child of the content view is the React root view the activity set as its content.
    RNGestureHandlerEnabledRootView rootView = (RNGestureHandlerEnabledRootView) content.getChildAt(0);
    assertEquals("RealeMutua", rootView.getJSModuleName());
    assertNotNull(Plot.api.target);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

    ReactInstanceManager host =
        ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    // The React context must already be bound to this activity before JavaScript calls into the
    // modules.
    assertEquals(activity, host.getCurrentReactContext().getCurrentActivity());
    // Calls the push module as JavaScript would. It answers by emitting ReceiveInitialNotification
    // with the intent's extras under data.
    host.callMethod("RNPushNotifications", "getInitialNotification");
    assertEquals(Collections.singletonList(JavaOnlyMap.of(
            "data", JavaOnlyMap.of("title", "Claim update", "claim", "42", "appState", "background"))),
        host.getEmittedEvents("ReceiveInitialNotification"));

    // FLAG_SECURE is clear while the activity is in front, set on pause so the screen is hidden
    // from the recent-apps view, and cleared again on resume.
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    controller.pause();
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    controller.resume();
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
  }

  @Test
  @Config(qualifiers = "sw600dp")
  public void tabletsKeepAnyOrientation() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The sw600dp qualifier gives a smallest width of 600dp, the tablet bucket, where the activity
    // leaves orientation unspecified.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
  }
}
