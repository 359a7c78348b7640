package com.privator.android_sdk.call.notification

/**
 * The kinds of call notification a [CallNotificationListener] can style
 */
enum class CallNotificationType {
    /** A call is ringing. */
    INCOMING,
    /** A call is going on. */
    IN_CALL
}
