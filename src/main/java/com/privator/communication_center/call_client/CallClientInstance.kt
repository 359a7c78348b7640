package com.privator.communication_center.call_client

import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallOptions
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.OnCallCreationObserver
import com.privator.communication_center.call.OnCustomEventObserver

/**
 * CallClientInstance used to make/join calls and interact with the backend.
 */
interface CallClientInstance {

    /**
     * Add an observer to receive status updates about CallClient.
     */
    fun addStatusObserver(observer: OnCallClientObserver): CallClientInstance

    /**
     * Add an observer to receive the incoming call.
     */
    fun addIncomingCallObserver(observer: OnIncomingCallObserver): CallClientInstance

    /**
     *  Handle notifications.
     */
    fun handleNotification(data: String, onNotificationObserver: OnNotificationObserver)

    /**
     * Remove the given status observer.
     */
    fun removeStatusObserver(observer: OnCallClientObserver): CallClientInstance

    /**
     * Remove the given [OnIncomingCallObserver].
     */
    fun removeIncomingCallObserver(observer: OnIncomingCallObserver): CallClientInstance

    /**
     * Get the client status.
     */
    val status: CallClientStatus

    /**
     * Get the session user.
     */
    val sessionUser: User?

    /**
     * Initialize the [CallClient] with an user based on user alias.
     * @param userAlias the user alias
     */
    fun init(userAlias: String)

    /**
     * Tells if there is an ongoing [Call] or an [IncomingCall] that isn't ended;
     */
    val busy: Boolean

    /**
     * Allows to join a [Call] failing if the user as already one [Call] ongoing or if there is an [IncomingCall] ringing;
     *
     * @param url the join URL.
     * @param onCallCreationObserver the observer to be warned on call creation
     */
    fun join(url: String, onCallCreationObserver: OnCallCreationObserver)

    /**
     * Allows to start a call by choosing with which way to make it.
     * @param users the users to call
     * @param callOptions the call options for join the call, default is null
     * @param onCallCreationObserver the observer to be notified of the created [Call]
     */
    fun call(users: List<String>, callOptions: CallOptions? = null, onCallCreationObserver: OnCallCreationObserver)

    /**
     * Allows to start a call without call options.
     * @param users the users to call
     * @param onCallCreationObserver the observer to be notified of the created [Call]
     */
    fun call(users: List<String>, onCallCreationObserver: OnCallCreationObserver) = call(users, null, onCallCreationObserver)

    /**
     * Get the current call if any
     *
     * @return the ongoing [Call]
     */
    val ongoingCall: Call?

    /**
     * Send custom event to the backend
     *
     * @param customEvent the [CustomEvent] to send
     */
    fun sendCustomEvent(customEvent: CustomEvent)

    /**
     * Register a [OnCustomEventObserver] observer to receive [CustomEvent]s sent from the backend.
     * @param observer the [OnCustomEventObserver] to register
     */
    fun addCustomEventObserver(observer: OnCustomEventObserver)

    /**
     * Remove a [OnCustomEventObserver] observer.
     * @param observer the [OnCustomEventObserver] to unregister
     */
    fun removeCustomEventObserver(observer: OnCustomEventObserver)

    /**
     * Stop CallClient;
     */
    fun stop()

    /**
     * Resume CallClient;
     */
    fun resume()

    /**
     * Destroy CallClient and all the resources it has allocated, it should not be used anymore after being destroyed;
     */
    fun destroy()
}
