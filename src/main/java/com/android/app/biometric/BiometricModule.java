/*
 * Exposes biometric credential storage to React Native as BiometricModule. getCredentials and
 * setCredentials start a prompt through BiometricAuthenticator and keep the JavaScript promise in
 * promptPromise until this module's BiometricCallback methods settle it. Only one promise is held,
 * so a new request replaces one that is still unsettled. getSupportedBiometryType checks that
 * biometrics can be used and that the key loads, and resetCredentials wipes the stored
 * credentials.
 */
package com.android.app.biometric;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class BiometricModule extends ReactContextBaseJavaModule implements BiometricCallback {
  /**
   * Status strings mapped from BiometricManager results; BIOMETRIC_ERROR is also the reject code
   * when no activity is present.
   */
  private static final String BIOMETRIC_ENABLED = "BIOMETRIC_ENABLED";
  private static final String BIOMETRIC_ERROR = "BIOMETRIC_ERROR";
  private static final String BIOMETRIC_ERROR_HW = "BIOMETRIC_ERROR_HW";
  private static final String BIOMETRIC_NOT_ENROLLED = "BIOMETRIC_NOT_ENROLLED";
  private static final String BIOMETRIC_NO_HW = "BIOMETRIC_NO_HW";

  /**
   * Set by getCredentials and setCredentials, and cleared by onError and by resolvePromise when it
   * resolves credentials.
   */
  private Promise promptPromise;
  private ReactContext reactContext;
  private BiometricManager biometricManager;
  /**
   * Replaced in resetCredentials so that its cached storage values match the cleared preferences.
   */
  private BiometricAuthenticator promptAuth;

  public BiometricModule(ReactContext reactContext) {
    biometricManager = BiometricManager.from(reactContext);
    this.reactContext = reactContext;
    promptAuth = new BiometricAuthenticator(reactContext, this);
  }

  @Override
  public String getName() {
    return "BiometricModule";
  }

  /**
   * Missing keys fall back to the title Biometric login and a Cancel button, while subtitle and
   * description stay null. A negative button text is needed because the builder rejects a prompt
   * without one when device credentials are not allowed.
   */
  private BiometricPrompt.PromptInfo createPromptInfo(ReadableMap options) {
    String title = null;
    String subtitle = null;
    String negativeText = null;
    String description = null;

    if (options.hasKey("title")) {
      title = options.getString("title");
    }
    if (options.hasKey("subtitle")) {
      subtitle = options.getString("subtitle");
    }
    if (options.hasKey("negativeText")) {
      negativeText = options.getString("negativeText");
    }
    if (options.hasKey("description")) {
      description = options.getString("description");
    }

    BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder();

    if (title != null) {
      promptBuilder.setTitle(title);
    } else {
      promptBuilder.setTitle("Biometric login");
    }
    promptBuilder.setSubtitle(subtitle);
    if (negativeText != null) {
      promptBuilder.setNegativeButtonText(negativeText);
    } else {
      promptBuilder.setNegativeButtonText("Cancel");
    }

    promptBuilder.setDescription(description);
    return promptBuilder.build();
  }

  /**
   * Maps canAuthenticate to one of the status strings; any code not listed gives BIOMETRIC_ERROR.
   */
  private String getBiometricAvailable() {
    String result;

    switch (biometricManager.canAuthenticate()) {
      case BiometricManager.BIOMETRIC_SUCCESS:
        result = BIOMETRIC_ENABLED;
        break;
      case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
        result = BIOMETRIC_NO_HW;
        break;
      case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
        result = BIOMETRIC_ERROR_HW;
        break;
      case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
        result = BIOMETRIC_NOT_ENROLLED;
        break;
      default:
        result = BIOMETRIC_ERROR;
    }

    return result;
  }

  /**
   * A null map, as after a save, resolves true; otherwise each entry is copied into a WritableMap,
   * such as username a and password b, and the promise is then dropped.
   */
  private void resolvePromise(HashMap<String, String> result) {
    if (promptPromise == null) return;

    if (result == null) {
      promptPromise.resolve(true);
    } else {
      WritableMap credentials=  Arguments.createMap();
      for (Map.Entry<String, String> c : result.entrySet()) {
        credentials.putString(c.getKey(), c.getValue());
      }

      promptPromise.resolve(credentials);
      promptPromise = null;
    }
  }

  @ReactMethod
  public void getCredentials(ReadableMap promptOptions, Promise promise) {
    final ReactActivity reactActivity = ((ReactActivity) reactContext.getCurrentActivity());
    // Without a foreground activity no prompt can be shown, so the promise is rejected and the call
    // returns before the promise is stored.
    if (reactActivity == null) {
      promise.reject(BIOMETRIC_ERROR, "No foreground activity");
      return;
    }

    this.promptPromise = promise;
    BiometricPrompt.PromptInfo promptInfo = createPromptInfo(promptOptions);
    // true asks for decryption of saved credentials, so username and password are not needed here.
    promptAuth.authenticate(reactActivity, true, promptInfo, null, null);
  }

  @ReactMethod
  public void getSupportedBiometryType(Promise promise) {
    SecretKey key = null;
    // Resolves true only when biometrics can be used and the key loads or is created; any failure
    // along the way resolves false rather than rejecting.
    int canAuthenticate = biometricManager.canAuthenticate();
    if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
      try {
        key = BiometricKeys.getSecretKey();
      } catch (UnrecoverableEntryException | NoSuchAlgorithmException | CertificateException | InvalidAlgorithmParameterException | KeyStoreException | IOException | NoSuchProviderException e) {
        // Key not available: reported as unsupported
      }
    }

    promise.resolve(key != null);
  }

  @Override
  public void onError(String errorCode, String errorMessage) {
    // Ignored when no request is pending, so late or repeated callbacks do nothing.
    if (promptPromise == null) return;

    promptPromise.reject(errorCode, errorMessage);
    promptPromise = null;
  }

  @Override
  public void onSuccess(Boolean succeeded, HashMap<String, String> result) {
    resolvePromise(result);
  }

  @ReactMethod
  public void resetCredentials(Promise promise) {
    // Removes the stored ciphertext and IV, and the authenticator's copy of them cached at
    // construction. The keystore key itself is kept.
    CredentialStorage.clearStorage(reactContext);
    promptAuth = new BiometricAuthenticator(reactContext, this);
    promise.resolve(null);
  }

  @ReactMethod
  public void setCredentials(String username, String password,
                             ReadableMap promptOptions, Promise promise) {
    final ReactActivity reactActivity = ((ReactActivity) reactContext.getCurrentActivity());
    if (reactActivity == null) {
      promise.reject(BIOMETRIC_ERROR, "No foreground activity");
      return;
    }

    this.promptPromise = promise;
    BiometricPrompt.PromptInfo promptInfo = createPromptInfo(promptOptions);
    // false selects encryption: after the prompt, username and password are encrypted and saved,
    // and the promise resolves true.
    promptAuth.authenticate(reactActivity, false, promptInfo, username, password);
  }
}
