/*
 * Holds a library name and version; toString renders them as name/version, e.g. "lib/2.1".
 */
package com.privator.android_sdk.screen_sharing.screen_sharing_center.networking.models

internal data class LibInfo(val libName: String, val libVersion: String) {
    override fun toString(): String = "$libName/$libVersion"
}
