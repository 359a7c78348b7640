package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.commons.UI
import kotlinx.coroutines.delay

/**
 * The delay one unit of the retry factor stands for.
 */
private const val RETRY_DELAY_UNIT_MS = 1000L

/**
 * Waits [factor] delay units, counts one more reconnection attempt on [chatClient] and runs [block] on the UI
 * thread. Passing the attempt count as the factor makes each retry wait longer than the last; a cancelled job
 * runs nothing.
 */
internal suspend fun retryWithDelay(chatClient: ChatClient, factor: Int, block: () -> Unit) {
    delay(RETRY_DELAY_UNIT_MS * factor)
    chatClient.reconnectionAttempts++
    UI(block)
}
