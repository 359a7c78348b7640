/*
 * Data class holding an environment's url, path and query, compared by value.
 */
package com.privator.android_sdk.screen_sharing.screen_sharing_center

data class EnvironmentImpl(val url: String, val path: String, val query: String) : Environment
