/*
 * Holds a notification event name, an optional version, a typed data payload and a namespace,
 * which is CALL unless set.
 */
package com.privator.android_sdk.notification.models

internal class NotificationResponse<T>(
    var event: String,
    var event_version: String? = null,
    var data: T? = null,
    var namespace: NotificationResponseType? = NotificationResponseType.CALL
)
