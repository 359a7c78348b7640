/*
 * Plain value holder for an environment's URL, path and query.
 */
package com.privator.android_sdk.file_sharing.file_sharing_center

data class EnvironmentImpl(val url: String, val path: String, val query: String) : Environment
