/*
 * Holds OS and device details; toString renders "android/<platformOS> (<deviceName>;<deviceModel>)
 * " followed by Build.FINGERPRINT, and sdkVersion does not appear in it.
 */
package com.privator.android_sdk.screen_sharing.screen_sharing_center.networking.models

import android.os.Build

internal data class UserAgent(val platformOS: String, val sdkVersion: String, val deviceName: String, val deviceModel: String) {

    override fun toString(): String = "android/$platformOS ($deviceName;$deviceModel) ${Build.FINGERPRINT}"
}
