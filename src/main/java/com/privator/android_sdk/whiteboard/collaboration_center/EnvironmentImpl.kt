/*
 * Stores url, path and query strings; equality compares all three values.
 */
package com.privator.android_sdk.whiteboard.collaboration_center

data class EnvironmentImpl(val url: String, val path: String, val query: String) : Environment
