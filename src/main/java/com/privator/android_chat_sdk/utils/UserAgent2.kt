package com.privator.android_chat_sdk.utils

/**
 * The device as the chat requests describe it: the user agent model the other SDK parts share.
 */
internal typealias UserAgent2 = com.privator.communication_center.networking.models.UserAgent
