package com.privator.android_sdk.chat

/**
 * The ChatException class is used to throw exceptions related to the chat.
 *
 * @param reason the exception message
 * @constructor Create ChatException
 */
open class ChatException(reason: String) : Exception(reason)
