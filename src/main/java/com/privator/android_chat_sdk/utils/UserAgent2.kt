package com.privator.android_chat_sdk.utils

/**
 * The device as the chat requests describe it: Android release, SDK level, manufacturer and device.
 */
internal data class UserAgent2(
        val platformOS: String,
        val sdkVersion: String,
        val deviceName: String,
        val deviceModel: String
) {
    override fun toString() = "android/$platformOS (API $sdkVersion; $deviceName; $deviceModel)"
}
