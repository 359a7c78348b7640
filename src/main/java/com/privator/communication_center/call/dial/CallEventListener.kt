package com.privator.communication_center.call.dial

import com.privator.communication_center.channel.ChannelObserver
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.participant.CallParticipantStatus
import com.privator.communication_center.call_client.CallClientUser
import com.privator.communication_center.networking.models.ActiveCall

/**@suppress**/
interface CallEventListener : ChannelObserver {

    /**
     * Fire a call answered event
     *
     * @param remoteId the remote id of the call
     * @param userAlias the user alias in this call
     */
    fun onCallAnswered(remoteId: String, userAlias: String)

    /**
     * Fire a call declined event with caller info
     *
     * @param remoteId the remote id of the call
     * @param userAlias the user alias in this call
     * @param reason the reason why call has been declined
     */
    fun onCallDeclined(remoteId: String, userAlias: String, reason: Call.DeclineReason)

    /**
     * Fire a call ended event for a remote cId
     * @param remoteId the remote cId
     * @param userAlias the user alias in this call
     * @param reason the end reason
     */
    fun onCallEnded(remoteId: String, userAlias: String, reason: Call.EndReason)

    /**
     * onCallTypeUpgraded called when a remote user has upgraded the call type
     * @param remoteId the remote cId
     * @param userAlias the user alias of the remote user that has upgraded
     */
    fun onCallTypeUpgraded(remoteId: String, userAlias: String)

    /**
     * Fire call participant status changed
     * @param remoteId the remote id of the call
     * @param userAlias the user alias in this call
     * @param participantStatus the participant status
     */
    fun onCallParticipantStatusChanged(
        remoteId: String,
        userAlias: String,
        participantStatus: CallParticipantStatus
    )

    /**
     * Fired when the user is authenticated
     * @param user the callClientUser authenticated
     */
    fun onUserAuthenticated(user: CallClientUser)

    /**
     * Fired when the user auth failed
     * @param reason the exception fired when auth failed
     */
    fun onUserAuthenticationError(reason: CallClientException2)

    /**
     * Fired when an error occurs on a call
     * @param remoteId the remoteId
     * @param reason the exception describing the error
     */
    fun onCallError(remoteId: String, reason: CallClientException2)

    /**
     * onActiveCallListReceived fired when a list of call is received after authentication
     *
     * @param activeCalls the list of active call for user
     */
    fun onActiveCallListReceived(activeCalls: List<ActiveCall>)
}
