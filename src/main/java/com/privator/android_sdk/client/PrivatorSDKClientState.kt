package com.privator.android_sdk.client

/**
 * The states of the [PrivatorSDKClient]: UNINITIALIZED until init, INITIALIZING while the modules are created,
 * RUNNING once a module is ready, PAUSED while the app is in the background.
 */
enum class PrivatorSDKClientState {
    UNINITIALIZED,
    INITIALIZING,
    RUNNING,
    PAUSED
}
