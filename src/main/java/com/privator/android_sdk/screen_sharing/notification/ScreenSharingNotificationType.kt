package com.privator.android_sdk.screen_sharing.notification

/**
 * The kinds of screen sharing notification
 */
enum class ScreenSharingNotificationType {
    ONGOING_RECORDING
}
