/*
 * Drives the app's BiometricModule through the React host, as JavaScript would, with Android's
 * BiometricPrompt replaced by the Sensor shadow. Each prompt records its crypto object, executor
 * and callback. The test then answers with touch, miss or cancelByUser, which run the callback on
 * that executor and idle the main looper. setUp reads the Play services version, calls
 * AndroidKeyStoreStandIn.install, marks biometrics as enrolled and starts a ReactActivity so the
 * module has a screen in front.
 */
package com.android.app.biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.os.Looper;

import com.android.app.MainActivityTest;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;

import java.util.Arrays;
import java.util.concurrent.Executor;

import keystore.standin.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BiometricModuleTest.Sensor.class)
public class BiometricModuleTest {
  private ReactInstanceManager host;

  @Before
  public void setUp() {
    MainActivityTest.readPlayServicesVersion();
    AndroidKeyStoreStandIn.install();
    setBiometricsEnrolled(true);
    ActivityController<ReactActivity> activity = Robolectric.buildActivity(ReactActivity.class);
    // The theme is set before setup because the activity's views are created during setup, and
    // AppCompat widgets need an AppCompat theme.
    activity.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
    activity.setup();
    host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  @Test
  public void savesReadsAndResetsCredentialsBehindTheFingerprint() {
    // The promise stays pending until the prompt answers. touch hands back the crypto object the
    // module passed in, which resolves it with true.
    PromiseImpl saved = call("setCredentials", "bob", "s3cret_pw", JavaOnlyMap.of("title", "Login"));
    Sensor.touch();
    assertEquals(true, saved.getValue());

    PromiseImpl read = call("getCredentials", new JavaOnlyMap());
    Sensor.touch();
    // The read returns a map of the two strings saved above, so they survive the round trip
    // through the crypto object.
    assertEquals(JavaOnlyMap.of("username", "bob", "password", "s3cret_pw"), read.getValue());

    PromiseImpl reset = new PromiseImpl();
    // resetCredentials shows no prompt, so its promise is settled at once, unlike the ones made
    // through call.
    host.callMethod("BiometricModule", "resetCredentials", reset);
    assertTrue(reset.isSettled());
    // After a reset nothing is stored: a read succeeds with true and no credentials, as it does on a first start.
    PromiseImpl empty = call("getCredentials", new JavaOnlyMap());
    Sensor.touch();
    assertEquals(true, empty.getValue());
  }

  @Test
  public void aCancelledPromptRejectsWithItsCode() {
    PromiseImpl read = call("getCredentials", new JavaOnlyMap());
    Sensor.cancelByUser();
    assertTrue(read.isRejected());
    // The rejection code is the platform's error number written as a string.
    assertEquals(String.valueOf(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED), read.getCode());
  }

  @Test
  public void anUnrecognisedFingerLeavesThePromptOpenForTheNextTouch() {
    PromiseImpl saved = call("setCredentials", "bob", "s3cret_pw", new JavaOnlyMap());
    Sensor.miss();
    // onAuthenticationFailed leaves the promise pending; only the later success settles it.
    assertFalse(saved.isSettled());
    Sensor.touch();
    assertEquals(true, saved.getValue());
  }

  @Test
  public void withNoScreenInFrontTheCredentialCallsReject() {
    // Resuming the host with no activity leaves the module with no screen to show a prompt on, so
    // both calls reject at once instead of waiting.
    host.onHostResume(null);
    PromiseImpl read = new PromiseImpl();
    // These calls skip the call helper because its check that the promise is still pending would
    // fail here.
    host.callMethod("BiometricModule", "getCredentials", new JavaOnlyMap(), read);
    PromiseImpl saved = new PromiseImpl();
    host.callMethod("BiometricModule", "setCredentials", "bob", "s3cret_pw", new JavaOnlyMap(), saved);
    assertTrue(read.isRejected());
    assertTrue(saved.isRejected());
  }

  @Test
  public void biometryIsSupportedOnlyWithEnrolledBiometrics() {
    PromiseImpl supported = new PromiseImpl();
    host.callMethod("BiometricModule", "getSupportedBiometryType", supported);
    assertEquals(true, supported.getValue());

    // Flips the shadow's canAuthenticate answer, so the same module now reports false.
    setBiometricsEnrolled(false);
    PromiseImpl unsupported = new PromiseImpl();
    host.callMethod("BiometricModule", "getSupportedBiometryType", unsupported);
    assertEquals(false, unsupported.getValue());
  }

  private PromiseImpl call(String method, Object... args) {
    PromiseImpl promise = new PromiseImpl();
    // The promise goes last, after the method's own arguments. For example, two arguments become a
    // three-element array with the promise at index 2.
    Object[] all = Arrays.copyOf(args, args.length + 1);
    all[args.length] = promise;
    host.callMethod("BiometricModule", method, all);
    // Idling runs whatever the module posted to the main thread, so Sensor has captured the
    // prompt's callback before the test answers.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse("settled before the prompt answered", promise.isSettled());
    return promise;
  }

  private static void setBiometricsEnrolled(boolean enrolled) {
    ShadowBiometricManager biometrics =
        Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
    biometrics.setCanAuthenticate(enrolled);
  }

  /**
   * The device's sensor: Android's BiometricPrompt, handing back the crypto object it was shown with once the user
   * authenticates, as the platform does.
   */
  @Implements(BiometricPrompt.class)
  public static class Sensor {
    /**
     * These fields are static so the static touch, miss and cancelByUser reach the prompt shown
     * last. Each authenticate call overwrites them.
     */
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
        BiometricPrompt.AuthenticationCallback callback) {
      Sensor.crypto = crypto;
      Sensor.executor = executor;
      Sensor.callback = callback;
    }

    static void touch() {
      // AuthenticationResult is built by reflection around the captured crypto object, so the
      // module gets back exactly the object it showed.
      BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(
          BiometricPrompt.AuthenticationResult.class,
          ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
          ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
      // The callback runs on the executor the module gave, then the looper is idled so anything
      // posted to the main thread has run before the test checks the promise.
      executor.execute(() -> callback.onAuthenticationSucceeded(result));
      shadowOf(Looper.getMainLooper()).idle();
    }

    static void miss() {
      executor.execute(() -> callback.onAuthenticationFailed());
      shadowOf(Looper.getMainLooper()).idle();
    }

    static void cancelByUser() {
      executor.execute(() -> callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled"));
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
