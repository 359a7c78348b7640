/*
 * Participant states that Gson reads and writes under the lowercase names given in
 * @SerializedName.
 */
package com.privator.communication_center.call.participant

import com.google.gson.annotations.SerializedName

/**
 * CallParticipantStatus
 */
enum class CallParticipantStatus {
    @SerializedName("answered")
    ANSWERED,
    @SerializedName("declined")
    DECLINED,
    @SerializedName("invited")
    INVITED,
    /**
     * With no SerializedName, Gson uses the constant's own name, IN_CALL.
     */
    IN_CALL,
    @SerializedName("error")
    ERROR,
    @SerializedName("do_not_disturb")
    DO_NOT_DISTURB,
    @SerializedName("no_answer")
    NO_ANSWER,
    @SerializedName("switching_user_timeout")
    TIMED_OUT,
    @SerializedName("calling_user_disconnected")
    LEFT
}
