package com.privator.android_chat_sdk.persistence

/**
 * Defines the strategy to use when the chat is closed
 */
enum class PersistenceStrategyOnChatClosed {
    /**
     * Messages stay in the local database after the chat closes.
     */
    SAVE_ALL_MESSAGES_TO_DB,
    /**
     * Messages are removed when the chat closes.
     */
    DELETE_ALL_MESSAGES
}
