package com.privator.android_sdk.chat

import androidx.appcompat.app.AppCompatActivity
import com.privator.android_sdk.intent.chat.Chat
import java.lang.ref.WeakReference

/**
 * Listen to the chatAlias ui events.
 */
interface ChatUIObserver {

    /**
     * Called when the chatAlias ui has been started.
     * @param chat represents the current chatAlias session
     * @param activity current chatAlias activity
     */
    fun onActivityStarted(chat: Chat, activity: WeakReference<AppCompatActivity>)

    /**
     * Called when the chatAlias ui has been destroyed.
     * @param chat represents the current chatAlias session
     * @param activity current chatAlias activity
     */
    fun onActivityDestroyed(chat: Chat, activity: WeakReference<AppCompatActivity>)

    /**
     * Called when the chatAlias has been destroyed due to an error.
     * @param chat represents the current chatAlias session
     * @param activity current chatAlias activity
     * @param error reason of the error chatAlias activity
     */
    fun onActivityError(chat: Chat, activity: WeakReference<AppCompatActivity>, error: ChatException)

}
