package com.privator.android_sdk.module

/**
 * The status of a [PrivatorModule]
 */
enum class PrivatorModuleStatus {
    INITIALIZING,
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    READY,
    RECONNECTING,
    PAUSED,
    FAILED,
    DESTROYED
}
