/*
 * Handles the prompt's result for one AuthRunnable, whose fields decide what happens. For a save,
 * the authenticated cipher encrypts and stores the credentials; for a read, it decrypts them.
 * Results and errors both go to the authenticator's callback.
 */
package com.android.app.biometric;

import androidx.biometric.BiometricPrompt;

import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

class PromptCallback extends BiometricPrompt.AuthenticationCallback {
  final AuthRunnable runnable;

  PromptCallback(AuthRunnable runnable) {
    this.runnable = runnable;
  }

  @Override
  public void onAuthenticationError(int errorCode, CharSequence errString) {
    super.onAuthenticationError(errorCode, errString);
    // System prompt error codes are passed on as strings, sharing the callback with the 1000-range
    // codes.
    runnable.authenticator.callback.onError(String.valueOf(errorCode), errString.toString());
  }

  @Override
  public void onAuthenticationFailed() {
    // A finger that is not recognised leaves the prompt open for another try; the prompt's final
    // outcome comes through onAuthenticationSucceeded or onAuthenticationError.
    super.onAuthenticationFailed();
  }

  @Override
  public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
    super.onAuthenticationSucceeded(result);
    try {
      // A save needs both values; if either is null, nothing is stored and success is still
      // reported.
      if (!runnable.encrypt && runnable.username != null && runnable.password != null) {
        runnable.authenticator.encryptCredentials(runnable.username, runnable.password, result);
      }

      HashMap<String, String> credentials = null;
      if (runnable.encrypt) {
        credentials = runnable.authenticator.decryptCredentials(result);
      }

      // After a save, credentials stays null, which BiometricModule resolves as true.
      runnable.authenticator.callback.onSuccess(runnable.encrypt, credentials);
    } catch (BadPaddingException | IllegalBlockSizeException e) {
      // A wrong key or IV usually shows up here as BadPaddingException; the exception's hashCode
      // becomes the error code.
      runnable.authenticator.callback.onError(String.valueOf(e.hashCode()), e.getMessage());
    } catch (BiometricError error) {
      runnable.authenticator.callback.onError(error.getErrorCode(), error.getMessage());
    }

  }
}
