package com.privator.android_sdk.file_sharing.file_sharing_center.networking.models

/**
 * Lib info
 *
 * @param libName lib name
 * @param libVersion lib version
 */
internal data class LibInfo(val libName: String, val libVersion: String) {
    /**
     * Renders as name/version, e.g. LibInfo("sdk", "1.0") gives "sdk/1.0".
     */
    override fun toString(): String = "$libName/$libVersion"
}
