/*
 * Runs on the UI thread to build a biometric prompt with a PromptCallback, prepare a cipher for
 * the requested direction and start authentication bound to that cipher. Its fields carry the
 * request to PromptCallback, which reads encrypt, username and password after the user
 * authenticates. When the key can no longer be initialised, stored credentials are wiped, a new
 * key is generated and the caller receives error 1003.
 */
package com.android.app.biometric;

import android.content.Context;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.facebook.react.ReactActivity;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;

class AuthRunnable implements Runnable {
  final BiometricAuthenticator authenticator;
  final Context context;
  final ReactActivity activity;
  /**
   * True for a read of saved credentials, false for a save.
   */
  final Boolean encrypt;
  final String username;
  final String password;
  final BiometricPrompt.PromptInfo promptInfo;

  AuthRunnable(BiometricAuthenticator authenticator, Context context, ReactActivity activity,
        Boolean encrypt, String username, String password, BiometricPrompt.PromptInfo promptInfo) {
    this.authenticator = authenticator;
    this.context = context;
    this.activity = activity;
    this.encrypt = encrypt;
    this.username = username;
    this.password = password;
    this.promptInfo = promptInfo;
  }

  @Override
  public void run() {
    final Executor executor = ContextCompat.getMainExecutor(context);
    final BiometricPrompt prompt = new BiometricPrompt(
        activity,
        executor,
        new PromptCallback(this));
    // Reading stored credentials decrypts them; saving new ones encrypts
    final int mode = encrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;

    try {
      Cipher cipher = authenticator.createCipher(mode);
      // A null cipher means createCipher has already reported its failure through the callback, so
      // no prompt is shown.
      if (cipher != null) {
        prompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
      }
    } catch (InvalidKeyException e) {
      try {
        CredentialStorage.clearStorage(context);
        BiometricKeys.createKey();

        // Thrown only to be caught just below, so the 1003 code and message come from
        // BiometricError.
        throw new BiometricError(1003);
      } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException error) {
        authenticator.callback.onError(String.valueOf(error.hashCode()), error.getLocalizedMessage());
      } catch (BiometricError error) {
        authenticator.callback.onError(error.getErrorCode(), error.getMessage());
      }
    }
  }
}
