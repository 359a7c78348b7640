/*
 * Groups a URL, query and path, each with a default.
 */
package com.privator.communication_center.networking.models

data class DialingHost(
    val url: String = "",
    val query: String = "",
    val path: String = ""
)
