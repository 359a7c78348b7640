/*
 * Holds platform and device details and renders them as an Android user-agent string.
 */
package com.privator.communication_center.networking.models

import android.os.Build

data class UserAgent(
  val platformOS: String,
  val sdkVersion: String,
  val deviceName: String,
  val deviceModel: String
) {
  /**
   * Yields android/platformOS (deviceName;deviceModel) followed by the device build fingerprint.
   */
  override fun toString() = "android/$platformOS ($deviceName;$deviceModel) ${Build.FINGERPRINT}"
}
