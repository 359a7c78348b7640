package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.commons.UI
import kotlinx.coroutines.delay

/**
 * The delay one unit of the retry factor stands for.
 */
private const val RETRY_DELAY_UNIT_MS = 1000L

/**
 * Waits [factor] delay units, then runs [block] on the UI thread and counts one more reconnection attempt on
 * [chatClient] after it: the block's start() resets the count as it connects. Passing the attempt count as the
 * factor makes each retry wait longer than the last; a cancelled job runs nothing.
 */
internal suspend fun retryWithDelay(chatClient: ChatClient, factor: Int, block: () -> Unit) {
    delay(RETRY_DELAY_UNIT_MS * factor)
    UI {
        block()
        chatClient.reconnectionAttempts = factor + 1
    }
}
