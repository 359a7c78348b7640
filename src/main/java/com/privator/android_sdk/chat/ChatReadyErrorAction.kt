/*
 * Marks the current chat screen, if any, as cancelled and finishes it with the throwable's message
 * or a fixed fallback text.
 */
package com.privator.android_sdk.chat

import android.app.Activity

 class ChatReadyErrorAction(private val t: Throwable): Function0<Unit> {
     override fun invoke() = notifyChatError()

     private fun notifyChatError() {
         val instance = PrivatorChatActivity.instance ?: return
         instance.setResult(Activity.RESULT_CANCELED)
         PrivatorChatActivity.instance!!.finishWithError(t.message ?: "Error loading chat, not available.")
     }
 }
