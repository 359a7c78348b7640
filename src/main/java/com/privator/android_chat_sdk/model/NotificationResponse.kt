package com.privator.android_chat_sdk.model

/**
 * NotificationResponse.
 */
class NotificationResponse<T>(

        /**
         * The notification event.
         */
        var event: String,

        /**
         * event_version
         */
        var event_version: String? = null,

        /**
         * data
         */
        var data: T? = null,

        /**
         * namespace
         */
        var namespace: NotificationResponseType = NotificationResponseType.CHAT)
