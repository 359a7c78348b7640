package com.privator.android_sdk

/**
 * @param url [String] Environment url
 * @see [Environment]
 */
internal data class EnvironmentImpl(override val url: String) : Environment {

}
