package com.privator.android_sdk.chat

import androidx.fragment.app.FragmentActivity
import com.privator.android_common.LifecycleEvents
import com.privator.android_common.LifecyleBinder
import com.privator.android_sdk.module.PrivatorModule

/**
 * The Chat module provides the tools to integrate the entire chat experience
 *
 * Provides a fast tool to integrate the chat technology in your app.
 * The chat offers its own user interface to provide the user a ready-to-use chat session.
 */
interface ChatModule : PrivatorModule {
    /**
     * Get module name.
     *
     * @return module name
     */
    override val name: String
        get() = "ChatModule"

    /**
     * Adds a [ChatObserver] to monitor chat-related actions.
     *
     * You can use this method with [addChatObserver] to attach an observer to the module.
     * The observer will be automatically removed from the module when the activity [FragmentActivity] associated with the binding is destroyed.
     *
     * @param activity the activity to bind to
     * @param observer the [ChatObserver]
     */
    fun addChatObserver(activity: FragmentActivity, observer: ChatObserver) {
        // The observer is registered right away, not on the activity's create event.
        addChatObserver(observer)
        // Only destroy matters here, so the other lifecycle callbacks are left empty.
        LifecyleBinder.bind(activity, object : LifecycleEvents {
            override fun create() {}
            override fun pause() {}
            override fun resume() {}
            override fun start() {}
            override fun stop() {}
            override fun destroy() {
                // This runs even if the observer was already removed by hand, so removing an
                // absent observer must be tolerated.
                removeChatObserver(observer)
            }
        })
    }

    /**
     * Adds a [ChatObserver] to monitor chat-related actions.
     *
     * You can use this method to attach an observer to the module.
     *
     * @param observer the [ChatObserver]
     */
    fun addChatObserver(observer: ChatObserver)

    /**
     * Adds a [ChatUIObserver] to monitor chat-related action on ui.
     *
     * You can use this method with [addChatUIObserver] to attach a ui observer to the module.
     * The observer will be automatically removed from the module when the activity [FragmentActivity] associated with the binding is destroyed.
     *
     * @param activity the activity to bind to
     * @param observer the [ChatUIObserver]
     */
    fun addChatUIObserver(activity: FragmentActivity, observer: ChatUIObserver) {
        // This uses the same binding as addChatObserver: the observer is registered at once and
        // removed when the activity is destroyed.
        addChatUIObserver(observer)
        LifecyleBinder.bind(activity, object : LifecycleEvents {
            override fun create() {}
            override fun pause() {}
            override fun resume() {}
            override fun start() {}
            override fun stop() {}
            override fun destroy() {
                removeChatUIObserver(observer)
            }
        })
    }

    /**
     * Adds a [ChatUIObserver] to monitor chat-related action on ui.
     *
     * You can use this method to attach an observer to the module.
     *
     * @param observer the [ChatUIObserver]
     */
    fun addChatUIObserver(observer: ChatUIObserver)

    /**
     * Removes a [ChatObserver] to stop observing chat-related actions.
     *
     * You can use this method to remove an observer from the module.
     *
     * @param observer the [ChatObserver]
     */
    fun removeChatObserver(observer: ChatObserver)

    /**
     * Removes all previously added [ChatObserver].
     */
    fun removeAllChatObservers()

    /**
     * Removes a [ChatUIObserver] to stop observing chat-related actions on ui.
     *
     * You can use this method to remove an ui observer from the module.
     *
     * @param observer the [ChatUIObserver]
     */
    fun removeChatUIObserver(observer: ChatUIObserver)

    /**
     * Removes all previously added [ChatUIObserver].
     */
    fun removeAllChatUIObservers()

    /**
     * Removes previously added [ChatObserver] and [ChatUIObserver].
     */
    fun removeAllObservers() {
        // This also clears observers added with an activity binding. Their later destroy callback
        // then removes an observer that is no longer present.
        removeAllChatObservers()
        removeAllChatUIObservers()
    }
}
