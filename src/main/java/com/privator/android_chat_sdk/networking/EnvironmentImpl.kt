/*
 * Carries the host, path and query that an Environment resolves to.
 */
package com.privator.android_chat_sdk.networking

internal data class EnvironmentImpl(val url : String, val path : String, val query : String) : Environment
