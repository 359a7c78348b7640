/*
 * Exception carrying a numeric code as a string and a fixed message for codes 1001 to 1004.
 */
package com.android.app.biometric;

public class BiometricError extends Throwable {
  private String errorCode;
  private String message;

  public BiometricError(int type) {
    errorCode = String.valueOf(type);

    // Any other code is replaced by 1000 with a generic message, so new BiometricError(42) reports
    // code 1000.
    switch (type) {
      case 1001:
        message = "CryptoObject is null";
        break;
      case 1002:
        message = "Cipher is null";
        break;
      case 1003:
        message = "Biometric enroll changed";
        break;
      case 1004:
        message = "Authentication failed";
        break;
      default:
        errorCode = "1000";
        message = "Generic Error";
    }
  }

  public String getErrorCode() {
    return errorCode;
  }

  @Override
  public String getMessage() {
    return message;
  }
}
