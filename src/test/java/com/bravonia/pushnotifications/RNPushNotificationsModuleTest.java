/*
 * Robolectric tests that drive the RNPushNotifications module by name through a
 * ReactInstanceManager built with RNPushNotificationsPackage, then compare the events it emits
 * with expected JavaOnlyMap payloads. setUp builds a fresh manager for each test. The
 * initial-notification test stores intents on the PushMessagingService singleton before asking the
 * module. The message test calls a service from Robolectric.setupService and reads the manager's
 * emitted events.
 */
package com.bravonia.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNPushNotificationsModuleTest {
  private ReactInstanceManager host;

  @Before
  public void setUp() {
    // FirebaseApp keeps a registry for the whole process, so the default app is set up only when
    // none exists yet; this lets setUp run before every test.
    if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
      FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }
    host = new ReactInstanceManager(RuntimeEnvironment.getApplication(),
        Collections.singletonList(new RNPushNotificationsPackage()));
  }

  @Test
  public void tokenRequestAnswersWithAnErrorWhereNoPlayServicesCanRegister() throws InterruptedException {
    host.callMethod("RNPushNotifications", "getToken");
    // getToken answers asynchronously, so the loop polls up to 100 times, 50 ms apart (about 5 s).
    // It idles the main looper each time so posted work runs, and it stops as soon as a
    // ReceiveToken event appears.
    for (int i = 0; i < 100 && host.getEmittedEvents("ReceiveToken").isEmpty(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Exactly one event is expected, carrying a null token with error true.
    assertEquals(Collections.singletonList(JavaOnlyMap.of("token", null, "error", true)),
        host.getEmittedEvents("ReceiveToken"));
  }

  @Test
  public void initialNotificationComesFromTheLaunchIntentOnce() {
    // The intent a tap on a notification launches the app with, recorded as MainActivity does on resume.
    Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("title", "Policy renewed")
        .putExtra("google.message_id", "0:42").putExtra("from", "1234567890").putExtra("screen", "policies");
    PushMessagingService.getInstance().storeInitialNotification(launch);
    // The extra-less intent stored second does not replace the first: the first request below
    // still answers with the launch intent's extras.
    PushMessagingService.getInstance().storeInitialNotification(new Intent(Intent.ACTION_MAIN));

    host.callMethod("RNPushNotifications", "getInitialNotification");
    host.callMethod("RNPushNotifications", "getInitialNotification");
    // google.message_id and from stay at the top level, the other extras go under data, and
    // appState background is added there; the second request yields null, so the notification is
    // handed out once.
    assertEquals(Arrays.asList(
            JavaOnlyMap.of("google.message_id", "0:42", "from", "1234567890", "data",
                JavaOnlyMap.of("title", "Policy renewed", "screen", "policies", "appState", "background")),
            null),
        host.getEmittedEvents("ReceiveInitialNotification"));
  }

  @Test
  public void foregroundMessageBecomesTheReceiveNotificationEvent() {
    PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
    // The sender given to the builder does not appear in the expected event; only the data map and
    // appState active do.
    service.onMessageReceived(new RemoteMessage.Builder("1234567890@fcm.googleapis.com")
        .addData("title", "Claim update").addData("claim", "C-7").build());
    // A message without data isn't handed on.
    service.onMessageReceived(new RemoteMessage.Builder("1234567890@fcm.googleapis.com").build());

    assertEquals(Collections.singletonList(
            JavaOnlyMap.of("data", JavaOnlyMap.of("title", "Claim update", "claim", "C-7"), "appState", "active")),
        host.getEmittedEvents("ReceiveNotification"));
    // A message that arrives in the foreground is not reported as an initial notification.
    assertTrue(host.getEmittedEvents("ReceiveInitialNotification").isEmpty());
  }
}
