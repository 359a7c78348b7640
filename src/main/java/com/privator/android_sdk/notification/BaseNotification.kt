package com.privator.android_sdk.notification

/**
 * Base notification definition
 */
interface BaseNotification<out T> {
    /**
     * Shows a notification
     */
    fun show()
}
