package com.privator.communication_center.call

import com.privator.communication_center.call.participant.CallParticipants
import com.google.gson.annotations.SerializedName

/**
 * [Call] interface
 */
interface Call {

    /**
     * Instance call id
     */
    val callID: String

    /**The client token to use to create a Room via a voice/video SDK
     *
     */
    val hostToken: String?

    /**
     * Local flag to refer the call direction
     */
    val direction: Direction

    /**
     * End reason
     */
    val endReason: EndReason?

    /**
     * Call options
     */
    val options: CallOptions

    /**
     * CallStatus
     */
    val status: Status

    /**
     * If changed audio/video type
     */
    val isUpgraded: Boolean

    /**
     * Upgrade the call type
     */
    fun upgradeCallType()

    /**
     * Hang up the call
     * @param reason [Call.EndReason]
     */
    fun hangUp(reason: EndReason)

    /**
     * Send a custom event
     * @param customEvent [CustomEvent]
     */
    fun sendCustomEvent(customEvent: CustomEvent): Call

    /**
     * Add custom event observer
     * @param observer [OnCustomEventObserver]
     */
    fun addCustomEventObserver(observer: OnCustomEventObserver): Call

    /**
     * Remove custom event observer
     * @param observer [OnCustomEventObserver]
     */
    fun removeCustomEventObserver(observer: OnCustomEventObserver): Call

    /**
     * Add call event observer
     * @param observer [OnCallEventObserver]
     */
    fun addEventObserver(observer: OnCallEventObserver): Call

    /**
     * Remove call event observer
     * @param observer [OnCallEventObserver]
     */
    fun removeEventObserver(observer: OnCallEventObserver): Call

    /**
     * The call participants
     */
    val participants: CallParticipants

    /**
     * Direction
     */
    enum class Direction {
        INCOMING,
        OUTGOING
    }

    /**
     * Call status
     */
    enum class Status {
        /**
         * Without SerializedName, Gson writes these by their constant names, so renaming one
         * changes its JSON form.
         */
        IDLE,
        DIALING,
        RINGING,
        ANSWERING,
        ANSWERED,
        DECLINING,
        DECLINED,
        HANGING_UP,
        HUNG_UP,
        CONNECTING,
        CONNECTED,
        ENDED,
        FAILED
    }

    /**
     * EndReason
     */
    enum class EndReason {
        /**
         * Each constant maps to its SerializedName string, which must keep matching the exchanged
         * JSON; Gson reads an unmatched string as null, not UNKNOWN.
         */
        @SerializedName("unknown")
        UNKNOWN,
        @SerializedName("none")
        NONE,
        @SerializedName("error")
        ERROR,
        @SerializedName("hangup")
        HANGUP,
        @SerializedName("declined")
        DECLINED,
        @SerializedName("user_disconnected")
        USER_DISCONNECTED,
        @SerializedName("answered_on_another_device")
        ANSWERED_ON_ANOTHER_DEVICE,
        /**
         * The constant name differs from its JSON value: TIMEOUT is read and written as
         * dial_timeout.
         */
        @SerializedName("dial_timeout")
        TIMEOUT
    }

    /**
     * DeclineReason
     */
    enum class DeclineReason {
        /**
         * Shares unknown, none and error with EndReason, yet is a separate type and needs explicit
         * mapping.
         */
        @SerializedName("unknown")
        UNKNOWN,
        @SerializedName("none")
        NONE,
        @SerializedName("error")
        ERROR,
        @SerializedName("do_not_disturb")
        DO_NOT_DISTURB,
        @SerializedName("no_answer")
        NO_ANSWER
    }
}
