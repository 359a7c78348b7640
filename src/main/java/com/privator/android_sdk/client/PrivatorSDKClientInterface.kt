package com.privator.android_sdk.client

import android.content.Context
import com.privator.android_sdk.call.CallModule
import com.privator.android_sdk.chat.ChatModule
import com.privator.android_sdk.module.PrivatorModule
import com.privator.android_sdk.module.PrivatorModuleObserver

/**
 * Contract of the SDK client. The getters return nullable values, so callers have to handle null,
 * for example before init. init(userAlias) is a default method that passes null options, so
 * implementers only supply the two-argument form. Observers are notified through
 * PrivatorSDKClientObserver, and removing one that is not registered does nothing.
 */
interface PrivatorSDKClientInterface {
    /**
     * Get the alias associated to the client
     *
     * @return the alias
     */
    val myAlias: String?

    /**
     * Get the client current state. See [PrivatorSDKClientState]
     *
     * @return the client current state
     */
    val state: PrivatorSDKClientState

    /**
     * Get [CallModule]
     * @return the [CallModule]
     */
    val callModule: CallModule?

    /**
     * Get the [ChatModule]
     * @return the [ChatModule]
     */
    val chatModule: ChatModule?

    /**
     * Initialize SDK and authenticate user with alias username
     *
     * @param userAlias the alias username associated to this device you intend to log in with
     */
    fun init(userAlias: String) = init(userAlias, null)

    /**
     * Initialize SDK and authenticate user with alias username
     *
     * @param userAlias the alias username associated to this device you intend to log in with
     * @param options the client options
     */
    fun init(userAlias: String, options: PrivatorSDKClientOptions?)

    /**
     * Tells the client to start listening for incoming chat or call events
     */
    fun startListening()

    /**
     * Tells the client to stop listening for incoming call events
     */
    fun stopListening()

    /**
     * Dispose this instance of the Privator SDK
     */
    fun dispose()

    /**
     * Adds an observer for SDK status changes.
     */
    fun addObserver(observer: PrivatorSDKClientObserver)

    /**
     * Remove an existing observer or simply does nothing
     */
    fun removeObserver(observer: PrivatorSDKClientObserver)

    /**
     * Remove every observer. Use carefully
     */
    fun removeObservers()

    /**
     * Adds a module observer for SDK modules status changes
     */
    fun addModuleObserver(observer: PrivatorModuleObserver)

    /**
     * Remove an existing module observer or simply does nothing
     */
    fun removeModuleObserver(observer: PrivatorModuleObserver)

    /**
     * Get a list of instantiated modules
     * @return the modules
     */
    val modules: List<PrivatorModule>

    /**
     * Clear the user cache
     */
    fun clearUserCache()

    /**
     * Handle incoming notification and forward them to the correct module
     *  @param context the application context
     *  @param payload the notification payload
     */
    fun handleNotification(context: Context, payload: String)

    /**
     * Pause the SDK listening and operating
     */
    fun pause()

    /**
     * Resume the SDK listening and operating
     */
    fun resume()
}
