/*
 * Describes the device's OS version, SDK, name, architecture and model; toString joins the OS
 * version, name and model with the build fingerprint.
 */
package com.privator.core_av.networking.models

import android.os.Build
import androidx.annotation.Keep

@Keep
data class DeviceInfo (
    /**
     * The operating system version
     */
    val platformOS: String,
    /**
     * The SDK version number.
     */
    val sdkVersion: String,

    val name: String,

    val arch: String,

    val model: String) {

    override fun toString(): String {
        return "Android/$platformOS ($name;$model) ${Build.FINGERPRINT}"
    }
}
