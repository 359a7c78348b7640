package com.privator.android_sdk.call

import androidx.fragment.app.FragmentActivity
import com.privator.android_common.LifecycleEvents
import com.privator.android_common.LifecyleBinder
import com.privator.android_sdk.intent.call.Call
import com.privator.android_sdk.intent.call.CallDisplayMode
import com.privator.android_sdk.module.PrivatorModule

/**
 * Interface defining the call module
 */
interface CallModule : PrivatorModule {

    /**
     * Fixed identifier of this module, returned unless an implementation overrides it.
     */
    override val name: String
        get() = "CallModule"
    /**
     * Check if is on call
     */
    val isInCall: Boolean

    /**
     * Get ongoing call
     */
    val ongoingCall: Call?


    /**
     * Add a call UI observer. Be careful to detach observer when not needed.
     */
    fun addCallUIObserver(observer: CallUIObserver)

    /**
     * Remove a call UI observer
     */
    fun removeCallUIObserver(observer: CallUIObserver)

    /**
     * Remove all UI observer
     */
    fun removeAllCallUIObservers()

    /**
     * Add a call observer. Be careful to detach observer when not needed.
     */
    fun addCallObserver(observer: CallObserver)

    /**
     * Remove a call observer
     */
    fun removeCallObserver(observer: CallObserver)

    /**
     * Remove all call observers
     */
    fun removeAllCallObservers()

    /**
     * Remove all observers
     */
    fun removeAllObservers() {
        // Clears both collections: call observers first, then UI observers.
        removeAllCallObservers()
        removeAllCallUIObservers()
    }

    /**
     * Add a call observer that is removed when the activity is destroyed
     */
    fun addCallObserver(activity: FragmentActivity, observer: CallObserver) {
        // The observer is registered at once, before the lifecycle binding, so it receives events
        // even if the activity has not started yet.
        addCallObserver(observer)
        // Only destroy acts. The observer keeps receiving events while the activity is paused or
        // stopped.
        LifecyleBinder.bind(activity, object : LifecycleEvents {
            override fun create() = Unit
            override fun pause() = Unit
            override fun resume() = Unit
            override fun start() = Unit
            override fun stop() = Unit
            override fun destroy() {
                // Removes only this observer. Others added to the module stay registered.
                removeCallObserver(observer)
            }
        })
    }

    /**
     * Add a call UI observer that is removed when the activity is destroyed
     */
    fun addCallUIObserver(activity: FragmentActivity, observer: CallUIObserver) {
        // Same pattern as the call observer overload: registered now and removed only on destroy.
        addCallUIObserver(observer)
        LifecyleBinder.bind(activity, object : LifecycleEvents {
            override fun create() = Unit
            override fun pause() = Unit
            override fun resume() = Unit
            override fun start() = Unit
            override fun stop() = Unit
            override fun destroy() {
                removeCallUIObserver(observer)
            }
        })
    }

    /**
     * Set the display mode of the call
     */
    fun setDisplayMode(callId: String, callDisplayMode: CallDisplayMode)

    /**
     * Set the display mode of the call
     */
    fun setDisplayMode(call: Call, callDisplayMode: CallDisplayMode) = setDisplayMode(call.callInfo.callId, callDisplayMode)

    /**
     * Set if a call is verified
     */
    fun setVerified(callId: String, verified: Boolean)

    /**
     * Set if a call is verified
     */
    fun setVerified(call: Call, verified: Boolean) = setVerified(call.callInfo.callId, verified)
}
