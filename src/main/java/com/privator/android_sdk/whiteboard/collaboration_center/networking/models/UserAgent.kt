package com.privator.android_sdk.whiteboard.collaboration_center.networking.models

import android.os.Build

/**
 * Model to represent the user agent
 * @property platformOS String
 * @property sdkVersion String
 * @property deviceName String
 * @property deviceModel String
 * @constructor
 */
data class UserAgent(
    val platformOS: String,
    val sdkVersion: String,
    val deviceName: String,
    val deviceModel: String
) {
    /**
     * Builds "android/<platformOS> (<deviceName>;<deviceModel>) <fingerprint>", reading
     * Build.FINGERPRINT on every call.
     */
    override fun toString(): String = "android/$platformOS ($deviceName;$deviceModel) ${Build.FINGERPRINT}"
}
