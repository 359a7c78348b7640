package com.privator.android_sdk.chat.model

/**
 * Class that carry chat lazy loading event information
 *
 * @property channelUniqueName The unique name which identify the channel
 *
 * @param channelUniqueName The unique name which identify the channel
 */
data class ChatLazyLoadingEvent(val channelUniqueName: String?)
