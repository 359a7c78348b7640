/*
 * Turns a successful biometric authentication into stored or recovered credentials. createCipher
 * prepares an AES cipher before the prompt, and after the prompt the authenticated cipher taken
 * from the result encrypts or decrypts the payload. Ciphertext and IV go through a
 * CredentialStorage that loads its values once, when this object is built, so a new instance is
 * needed to see storage cleared elsewhere. Failures go to callback, which AuthRunnable and
 * PromptCallback also call directly.
 */
package com.android.app.biometric;

import android.content.Context;
import android.util.Base64;

import androidx.biometric.BiometricPrompt;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ReactContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BiometricAuthenticator {
  /**
   * Receives errors and results for requests started through this authenticator.
   */
  BiometricCallback callback;

  private CredentialStorage storage;

  public BiometricAuthenticator(ReactContext reactContext, BiometricCallback callback) {
    storage = new CredentialStorage(reactContext);
    this.callback = callback;
  }

  /**
   * Returns null when nothing has been saved; otherwise the Base64 ciphertext is decoded,
   * deciphered with the authenticated cipher and split into username and password by
   * parseCredentials.
   */
  final HashMap<String, String> decryptCredentials(BiometricPrompt.AuthenticationResult result)
      throws BiometricError, BadPaddingException, IllegalBlockSizeException {
    String credentials = storage.getCredentials();

    if (credentials == null) return null;

    // A prompt started without a CryptoObject gives none here, which is reported as 1001.
    BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
    if (cryptoObject == null) {
      throw new BiometricError(1001);
    }

    Cipher cipher = cryptoObject.getCipher();
    if (cipher == null) {
      throw new BiometricError(1002);
    }
    byte[] encryptedInfo = Base64.decode(credentials, Base64.DEFAULT);

    String result1 = new String(cipher.doFinal(encryptedInfo));
    return storage.parseCredentials(result1);
  }

  final void encryptCredentials(String username, String password, BiometricPrompt.AuthenticationResult result)
      throws BiometricError, BadPaddingException, IllegalBlockSizeException{
    BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
    if (cryptoObject == null) {
      throw new BiometricError(1001);
    }

    Cipher cipher = cryptoObject.getCipher();
    if (cipher == null) {
      throw new BiometricError(1002);
    }

    // The IV the cipher chose at init is kept both inside the payload and beside it, because
    // decryption must be initialised with the same IV. Base64.DEFAULT output ends in a newline,
    // which buildPayload and parseCredentials strip.
    String iv = Base64.encodeToString(cipher.getIV(), Base64.DEFAULT);
    String encryptedInfo = Base64.encodeToString(
        cipher.doFinal(CredentialStorage.buildPayload(username, password, iv).getBytes(StandardCharsets.UTF_8)),
        Base64.DEFAULT
    );

    storage.saveCredentials(encryptedInfo, iv);
  }

  /**
   * Returns an initialised cipher, or null after reporting key store and algorithm failures to
   * callback; InvalidKeyException is left to the caller, which treats it as an invalidated key.
   */
  public Cipher createCipher(int mode) throws InvalidKeyException {
    Cipher cipher;
    try {
      cipher = BiometricKeys.createCipher();
      SecretKey secret = BiometricKeys.getSecretKey();
      if (cipher == null) return null;

      // Decryption must use the IV saved with the ciphertext; when none is saved, a random 16-byte
      // IV, one AES block, is used so that init still succeeds.
      if (mode == Cipher.DECRYPT_MODE) {
        String iv = storage.getIv();
        byte[] ivByte;
        if (iv == null) {
          SecureRandom random = new SecureRandom();
          ivByte = new byte[16];
          random.nextBytes(ivByte);
        } else {
          ivByte = Base64.decode(iv, Base64.DEFAULT);
        }

        cipher.init(mode, secret, new IvParameterSpec(ivByte));
      } else {
        // No IV is given for encryption, so the cipher picks one, which encryptCredentials later
        // reads with getIV.
        cipher.init(mode, secret);
      }
      return cipher;
    } catch (UnrecoverableEntryException | NoSuchPaddingException | NoSuchAlgorithmException
        | KeyStoreException | CertificateException | IOException | InvalidAlgorithmParameterException
        | NoSuchProviderException e) {
      callback.onError(String.valueOf(e.hashCode()), e.getLocalizedMessage());
    }
    return null;
  }

  /**
   * Hands the work to the UI thread, where BiometricPrompt must be created and shown; encrypted
   * true reads credentials and false saves username and password.
   */
  public void authenticate(final ReactActivity activity, final Boolean encrypted,
                           final BiometricPrompt.PromptInfo promptInfo,
                           final String username, final String password) {
    final Context context = activity.getApplicationContext();
    activity.runOnUiThread(new AuthRunnable(this, context, activity, encrypted,
      username, password, promptInfo));
  }
}
