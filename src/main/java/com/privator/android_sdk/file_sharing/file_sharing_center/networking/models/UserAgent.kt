package com.privator.android_sdk.file_sharing.file_sharing_center.networking.models

import android.os.Build

/**
 * User agent
 *
 * @param platformOS platformOS
 * @param deviceName device name
 * @param deviceModel device model
 * @param sdkVersion sdk version
 */
internal data class UserAgent(val platformOS: String, val sdkVersion: String, val deviceName: String, val deviceModel: String) {
    /**
     * Omits sdkVersion and appends Build.FINGERPRINT: ("11", "30", "dev", "mod") gives "android/11
     * (dev;mod) <fingerprint>".
     */
    override fun toString(): String = "android/$platformOS ($deviceName;$deviceModel) ${Build.FINGERPRINT}"
}
