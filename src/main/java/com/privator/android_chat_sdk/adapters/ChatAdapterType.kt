/*
 * Values of ChatMessage.type that ChatAdapter matches to pick placeholder and timestamp rows.
 */
package com.privator.android_chat_sdk.adapters

const val BEFORE_MESSAGES_LOADER_KEY = "before_loader"

const val EMPTY_LOADER_MESSAGE_KEY = "empty_loader"

const val TEXT_MESSAGES_KEY = "text"

const val IMAGE_MESSAGES_KEY = "image"

const val TIMESTAMP_MESSAGES_KEY = "timestamp"
