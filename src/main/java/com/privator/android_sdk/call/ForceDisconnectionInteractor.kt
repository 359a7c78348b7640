/*
 * Listens for the force-disconnect custom event from the call client and, when it arrives, fails
 * every module it was given with a UserForceDisconnectException that carries a localized message.
 * register and unregister add and remove this object as a custom event observer on the CallClient
 * singleton, so onEventReceived runs only between those two calls.
 */
package com.privator.android_sdk.call

import android.content.Context
import com.privator.android_sdk.R
import com.privator.android_sdk.module.BasePrivatorModule
import com.privator.android_sdk.module.UserForceDisconnectException
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.OnCustomEventObserver
import com.privator.communication_center.call_client.CallClient

/**
 * Class to control when a user is force disconnected
 */
internal class ForceDisconnectionInteractor(private val applicationContext: Context, private val modules: List<BasePrivatorModule>) : OnCustomEventObserver {

    /**
     * Only the force-disconnect name is listed, so it is the one event this observer subscribes
     * to.
     */
    override val eventNames: List<String> = listOf(EVENT_FORCE_DISCONNECT)

    /**
     * Register the interactor
     */
    fun register() {
        CallClient.getInstance().addCustomEventObserver(this)
    }

    /**
     * Unregister the interactor
     */
    fun unregister() {
        CallClient.getInstance().removeCustomEventObserver(this)
    }

    override fun onEventReceived(event: CustomEvent) {
        // Any other event name matches no branch and is ignored.
        when (event.eventName) {
            EVENT_FORCE_DISCONNECT -> {
                val message = applicationContext.resources.getString(R.string.privator_user_force_disconnection_error)
                // Each module gets its own exception instance, all built from the same message
                // text.
                modules.forEach { it.fail(UserForceDisconnectException(message)) }
            }
        }
    }

    companion object {
        internal const val EVENT_FORCE_DISCONNECT = "user:force_disconnect"
        internal const val TAG = "ForceDisconnectionInteractor"
    }
}
