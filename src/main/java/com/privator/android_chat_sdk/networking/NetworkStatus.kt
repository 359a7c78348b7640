/*
 * Lists the states NetworkState can report, with two separate running cases.
 */
package com.privator.android_chat_sdk.networking

internal enum class NetworkStatus {
    RUNNING_LOAD_BEFORE,
    RUNNING_LOAD_AFTER,
    SUCCESS,
    FAILED
}
