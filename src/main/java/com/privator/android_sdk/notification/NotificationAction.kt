package com.privator.android_sdk.notification

/**
 * Action which gets triggered from the notification.
 */
interface NotificationAction {
    fun execute()
}
