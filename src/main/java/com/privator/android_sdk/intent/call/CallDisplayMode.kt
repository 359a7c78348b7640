package com.privator.android_sdk.intent.call

/**
 * How the call screen shows the ongoing call
 */
enum class CallDisplayMode {
    /** The call screen is brought to the front. */
    FOREGROUND
}
