/*
 * Manages a single AES key under the alias BIOMETRIC in the Android key store, and the matching
 * AES/CBC/PKCS7 cipher. getSecretKey creates the key on first use. The key requires user
 * authentication, so a cipher using it only works through an authenticated prompt.
 */
package com.android.app.biometric;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class BiometricKeys {
  static String keyAlias = "BIOMETRIC";

  static void createKey() throws InvalidAlgorithmParameterException,
      NoSuchAlgorithmException, NoSuchProviderException {
    KeyGenerator keyGenerator =  KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore");
    KeyGenParameterSpec.Builder builder =
        new KeyGenParameterSpec.Builder(
            BiometricKeys.keyAlias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
    builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
    builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
    // With user authentication required, the key becomes invalid when enrolled biometrics change,
    // which AuthRunnable sees as InvalidKeyException.
    builder.setUserAuthenticationRequired(true);

    keyGenerator.init(builder.build());
    // Generating under an existing alias replaces the old key stored there.
    keyGenerator.generateKey();
  }

  static Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
      return Cipher.getInstance(
          KeyProperties.KEY_ALGORITHM_AES + "/"
              + KeyProperties.BLOCK_MODE_CBC + "/"
              + KeyProperties.ENCRYPTION_PADDING_PKCS7);
  }

  static SecretKey getSecretKey() throws IOException, InvalidAlgorithmParameterException,
      KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
      UnrecoverableKeyException, CertificateException {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // The Android key store takes no input stream, but load must still be called before it is
    // queried.
    keyStore.load(null);
    if (!keyStore.containsAlias(keyAlias)) {
      BiometricKeys.createKey();
    }
    return (SecretKey) keyStore.getKey(keyAlias, null);
  }
}
