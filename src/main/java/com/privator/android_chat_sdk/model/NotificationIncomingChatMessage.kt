package com.privator.android_chat_sdk.model

/**
 * Index and creation date are kept as strings. Type has a default but comes before required
 * fields, so callers skipping it must name the later arguments.
 */
class NotificationIncomingChatMessage(
        /**
         * Message id.
         */
        var id: String,

        /**
         * On which channel the message was sent.
         */
        var channel_id: String,

        /**
         * All the participants on the chat.
         */
        var participants: List<String>,

        /**
         * Message index.
         */
        var index: String,

        /**
         * Who sent the message.
         */
        var sender: String,

        /**
         * Message's body.
         */
        var body: String,

        /**
         * Message's type.
         */
        var type: NotificationIncomingChatMessageType = NotificationIncomingChatMessageType.TEXT,

        /**
         * Message's creation date.
         */
        var creation_date: String,

        /**
         * Message's attributes if present.
         */
        var attributes: String?)
