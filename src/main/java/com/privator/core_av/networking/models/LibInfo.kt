package com.privator.core_av.networking.models

import androidx.annotation.Keep

/**
 * Information used to create the user agent header.
 */
@Keep
data class LibInfo(val name: String, val versionCode: String) {
    /**
     * Gives name/versionCode, which UserAgent places right after "Privator/".
     */
    override fun toString(): String {
        return "$name/$versionCode"
    }
}
