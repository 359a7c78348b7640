/*
 * Reports the outcome of a biometric request as an error code and message, or as success with
 * credentials that may be null.
 */
package com.android.app.biometric;

import java.util.HashMap;

public interface BiometricCallback {

  public void onError(String errorCode, String errorMessage);

  public void onSuccess(Boolean encrypted, HashMap<String, String> credentials);
}
