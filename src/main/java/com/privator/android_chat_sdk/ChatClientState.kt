package com.privator.android_chat_sdk

/**
 * Describes chat client state
 */
enum class ChatClientState {
    /**
     * Initial state
     */
    UNINITIALIZED,

    /**
     * The chat client is initializing
     */
    INITIALIZING,

    /**
     * The chat client is initialized
     */
    INITIALIZED,

    /**
     * The chat client has been stopped
     */
    STOPPED,

    /**
     * The chat client is closed
     */
    OFFLINE,

    /**
     * The chat client is ready
     */
    ONLINE,

    /**
     * The chat client is connecting
     */
    CONNECTING
}
