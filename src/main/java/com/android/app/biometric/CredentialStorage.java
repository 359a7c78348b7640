/*
 * Keeps the Base64 ciphertext and IV in the private preferences file StorageCrypt, mirrored in
 * fields that are read when the object is built. The plaintext puts the IV between username and
 * password, and parseCredentials later uses it as the separator.
 */
package com.android.app.biometric;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.regex.Pattern;

public class CredentialStorage {
  private String credentials;
  private String iv;

  private SharedPreferences preferences;

  public CredentialStorage(Context ctx) {
    String STORAGE_KEY = "StorageCrypt";
    preferences = ctx.getSharedPreferences(STORAGE_KEY, Context.MODE_PRIVATE);

    credentials = preferences.getString("credentials", null);
    iv = preferences.getString("iv", null);
  }

  /**
   * Static, so it changes only the preferences file; an existing instance keeps its cached fields
   * until it is replaced.
   */
  public static void clearStorage(Context ctx) {
    String STORAGE_KEY = "StorageCrypt";
    SharedPreferences.Editor editor = ctx
      .getSharedPreferences(STORAGE_KEY, Context.MODE_PRIVATE).edit();
    editor.putString("credentials", null);
    editor.putString("iv", null);
    editor.apply();
  }

  /**
   * With username a, password b and iv "XYZ\n", the newline is dropped and the result is a_XYZ_b.
   */
  public static String buildPayload(String username, String password, String iv) {
    iv = iv.replace("\n", "");
    return username + "_" + iv + "_" + password;
  }

  public String getCredentials() {
    return credentials;
  }

  public String getIv() {
    return iv;
  }

  /**
   * Returns null when no IV is stored. Splitting on the quoted _IV_ leaves the username first and
   * the password last, so a_XYZ_b gives username a and password b; Pattern.quote keeps the + and /
   * of Base64 literal.
   */
  public HashMap<String, String> parseCredentials(String auth) {
    if (iv == null) {
      return null;
    }

    String iv = this.iv.replace("\n", "").trim();
    HashMap<String, String> result = new HashMap<String, String>();
    String[] parts = auth.split(Pattern.quote("_" + iv +"_"));

    result.put("username", parts[0]);
    result.put("password", parts[parts.length - 1]);
    return result;
  }

  /**
   * The fields update at once, so this instance sees the new values while apply writes to disk in
   * the background.
   */
  public void saveCredentials(String credentials, String iv) {
    this.credentials = credentials;
    this.iv = iv;

    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("credentials", this.credentials);
    editor.putString("iv", this.iv);
    editor.apply();
  }
}
