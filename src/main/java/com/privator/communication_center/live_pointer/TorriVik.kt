package com.privator.communication_center.live_pointer

import app.torrivik.interactor.CallAwarePointerInteractor
import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallException
import com.privator.communication_center.call.OnCallEventObserver
import com.privator.core_av.room.RoomToken
import com.google.gson.Gson

/**
 * Allows to monitor the activity of the laser pointer within a call.
 */
object TorriVik {
    /**
     * How often to send the new detected laser pointer position
     */
    const val SAMPLING_PERIOD = 300L

    /**
     * When the laser pointer does not move for a given amount of time, signal it as idle
     */
    const val IDLE_TIMEOUT = 5000L

    /**
     * The Gson instance of the communication center, used to parse the pointer events
     */
    internal val gson: Gson by lazy {
        // Throws on first access if CommunicationCenter.instance is null; lazy caches the Gson
        // after the first successful read.
        CommunicationCenter.instance!!.gson
    }

    /**
     * Here we keep track of the currently active observers of the custom call events
     */
    private val activeCustomEventObservers = HashMap<Call, CallAwarePointerInteractor>()

    /**
     * Here we listen to the call updates
     */
    private val callEventObserver = object : OnCallEventObserver {

        /**
         * When the call ends, remove the custom event observer associated to it
         */
        override fun onCallEnded(call: Call, callEndReason: Call.EndReason) =
            stopListeningToPointerEvents(call)

        /**
         * When the call generates an error, remove the custom event observer associated to it
         */
        override fun onCallError(call: Call, reason: CallException) =
            stopListeningToPointerEvents(call)

        /**
         * Does nothing
         */
        override fun onCallStarted(call: Call, roomToken: RoomToken) {}

        /**
         * Does nothing
         */
        override fun onCallStatusChanged(call: Call, status: Call.Status) {}

        /**
         * Does nothing
         */
        override fun onCallUpgraded() {}
    }

    /**
     * Releases the resources used to track the pointer position
     */
    private fun removeObservers(call: Call) {
        // remove returns null when no interactor is tracked for this call, so stopping twice or
        // for an unknown call does nothing.
        activeCustomEventObservers.remove(call)?.run {
            eventObserver.call.removeCustomEventObserver(eventObserver)
            // Any exception from cancelling or clearing listeners is swallowed here. The map entry
            // and the custom event observer are already removed by then.
            runCatching {
                listeners.values.forEach { it.cancel() }
                listeners.clear()
            }
        }
    }

    /**
     * Starts listening to the User's pointer events
     *
     * @param call the Call the User's participates
     * @param pointerEventListener a [PointerEventListener] externally defined
     * @param samplingPeriod the sampling period, in ms *defaults to* 300ms
     * @param idleTimeout the timeout after which the laser pointer is considered idle, in ms *defaults to* 5000ms
     */
    fun startListeningToPointerEvents(
        call: Call,
        pointerEventListener: PointerEventListener,
        samplingPeriod: Long? = SAMPLING_PERIOD,
        idleTimeout: Long? = IDLE_TIMEOUT
    ) {
        // Avoid starting to listen for a call that is not active
        if (
            call.status !in listOf(
                Call.Status.IDLE,
                Call.Status.DIALING,
                Call.Status.RINGING,
                Call.Status.ANSWERING,
                Call.Status.ANSWERED,
                Call.Status.CONNECTING,
                Call.Status.CONNECTED
            )
        ) return

        // Reached only for statuses IDLE through CONNECTED; any other status returns before
        // anything is registered. Null periods are passed through unchanged.
        removeObservers(call)
        val callPointerInteractor =
            CallAwarePointerInteractor(call, pointerEventListener, samplingPeriod, idleTimeout)

        // Keyed by call, so only one interactor per call is tracked, and that one is released on
        // stop.
        activeCustomEventObservers[call] = callPointerInteractor
        // The shared observer stops listening when the call ends or errors.
        call.addEventObserver(callEventObserver)
    }

    /**
     * Stops listening to the laser pointer position events, if any
     *
     * @param call the call to stop listening to
     */
    fun stopListeningToPointerEvents(call: Call) = removeObservers(call)
}
