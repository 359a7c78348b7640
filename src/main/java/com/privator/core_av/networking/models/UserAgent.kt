/*
 * Rebuilds the user agent text on every toString call from the PrivatorCoreAV instance's library,
 * host and device info plus the build fingerprint.
 */
package com.privator.core_av.networking.models

import android.os.Build
import androidx.annotation.Keep
import com.privator.core_av.PrivatorCoreAV

/**
 * User agent.
 */
@Keep
internal object UserAgent {
    override fun toString(): String {
        // Throws unless PrivatorCoreAV.instance is a non-null PrivatorCoreAV.
        val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
        val deviceInfo = coreAV.deviceInfo
        val hostInfo = coreAV.hostInfo
        // Segments are separated by spaces, for example Host/name/versionCode, and the WebRTC
        // segment is fixed text.
        return "Privator/${coreAV.libInfo} OS/Android/${deviceInfo.platformOS} WebRTC/4044 Host/${hostInfo.name}/${hostInfo.versionCode} " +
                "Device/${deviceInfo.name}/${deviceInfo.model} ABIs/${deviceInfo.arch} API/${deviceInfo.sdkVersion} Fingerprint/${Build.FINGERPRINT}"
    }
}
