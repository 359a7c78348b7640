package com.privator.communication_center.channel

import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallOptions
import com.privator.communication_center.call.dial.CallEventListener
import com.privator.communication_center.call.dial.CallEventObservers
import com.privator.communication_center.call.dial.IncomingCallListener
import com.privator.communication_center.call.participant.BaseCallParticipants
import com.privator.communication_center.networking.models.ActiveCall
import com.privator.communication_center.networking.models.CallHost
import com.privator.communication_center.networking.models.CallOptionResponse

/**
 * Call operations over a channel whose observers are CallEventListener. All success and error
 * callbacks are nullable. createCall and joinCall report success with the same shape: the call id,
 * the host, the options response and the participants, each of them nullable.
 */
internal interface CallsChannel : Channel<CallEventListener, CallEventObservers> {

    /**
     * Add call observer to listen to calls
     *
     * @param observer [IncomingCallListener]
     */
    fun addCallObserver(observer: IncomingCallListener)

    /**
     * Get the host of a call to control
     *
     * @param callID call id of the call
     * @param success callback with the result
     * @param error callback with the error reason
     */
    fun fetchCallHostWithError(callID: String, success: ((String) -> Unit)?, error: ((String) -> Unit)?)

    /**
     * Like fetchCallHostWithError, except it delivers the whole CallHost instead of a String and
     * takes no error callback.
     */
    fun fetchCallHost(callID: String, success: ((CallHost) -> Unit)?)

    /**
     * Create a call with selected users
     *
     * @param users users to call
     * @param success callback with the callID
     * @param error callback with the error reason
     */
    fun createCall(users: List<String?>?, callOptions: CallOptions? = null, success: ((String?, CallHost?, CallOptionResponse?, BaseCallParticipants?) -> Unit)?, error: ((String?) -> Unit)?)

    /**
     * End a call
     *
     * @param callID call to end
     * @param endReason the reason of the call end
     */
    fun endCall(callID: String, endReason: Call.EndReason?)

    /**
     * Decline a call
     *
     * @param callID the call to decline
     * @param declineReason the reason of call decline
     */
    fun declineCall(callID: String, declineReason: Call.DeclineReason?)

    /**
     * Join a call
     *
     * @param url call url
     * @param success callback
     * @param error callback with the reason
     */
    fun joinCall(url: String, success: ((String?, CallHost?, CallOptionResponse?, BaseCallParticipants?) -> Unit)?, error: ((String) -> Unit)?)

    /**
     * Retrieve the active calls
     *
     * @param success callback with the list of calls
     * @param error callback with the error reason
     */
    fun getActiveCalls(success: ((List<ActiveCall>) -> Unit)?, error: ((String) -> Unit)?)
}
