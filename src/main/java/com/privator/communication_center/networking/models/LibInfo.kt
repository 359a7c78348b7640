/*
 * Pairs library name and version, printed as name/version, e.g. lib/2.1.
 */
package com.privator.communication_center.networking.models

data class LibInfo(
    val libName: String,
    val libVersion: String
) {
    override fun toString(): String {
        return "$libName/$libVersion"
    }
}
