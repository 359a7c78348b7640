/*
 * Names a host app and its version; toString gives name/versionCode.
 */
package com.privator.core_av.networking.models

import androidx.annotation.Keep

@Keep
data class HostInfo(val name: String, val versionCode: String) {
    override fun toString(): String {
        return "$name/$versionCode"
    }
}
