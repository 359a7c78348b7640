package com.privator.android_sdk.whiteboard.collaboration_center.networking.models

/**
 * Info to pass to network api representing lib information
 * @param libName String
 * @param libVersion String
 * @constructor
 */
data class LibInfo(val libName: String, val libVersion: String) {

    /**
     * Name and version joined by a slash.
     */
    override fun toString(): String = "$libName/$libVersion"
}
