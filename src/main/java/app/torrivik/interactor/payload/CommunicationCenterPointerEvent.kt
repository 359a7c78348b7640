/*
 * Holds one pointer event read from JSON by Gson, which writes the fields directly; the private
 * setters leave Kotlin callers read-only access. Keys missing from the JSON keep the defaults of 0
 * or null. Two instances are equal when all six fields match.
 */
package app.torrivik.interactor.payload

import com.google.gson.annotations.SerializedName

internal class CommunicationCenterPointerEvent {
    @SerializedName("relativeX")
    var relativeX: Float = 0f
        private set

    @SerializedName("relativeY")
    var relativeY: Float = 0f
        private set

    @SerializedName("videoWidth")
    var videoWidth: Float = 0f
        private set

    @SerializedName("videoHeight")
    var videoHeight: Float = 0f
        private set

    @SerializedName("streamId")
    var streamId: String? = null
        private set

    @SerializedName("userAlias")
    var userAlias: String? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CommunicationCenterPointerEvent) return false

        // compareTo is used instead of == so that NaN equals NaN and 0.0f differs from -0.0f,
        // which matches Float.hashCode and keeps equals and hashCode consistent.
        if (relativeX.compareTo(other.relativeX) != 0) return false
        if (relativeY.compareTo(other.relativeY) != 0) return false
        if (videoWidth.compareTo(other.videoWidth) != 0) return false
        if (videoHeight.compareTo(other.videoHeight) != 0) return false
        if (streamId != other.streamId) return false
        if (userAlias != other.userAlias) return false

        return true
    }

    /**
     * Fields are folded in the same order equals checks them, each time multiplying by 31. A null
     * stream or alias counts as 0.
     */
    override fun hashCode(): Int {
        var result = relativeX.hashCode()
        result = 31 * result + relativeY.hashCode()
        result = 31 * result + videoWidth.hashCode()
        result = 31 * result + videoHeight.hashCode()
        result = 31 * result + (streamId?.hashCode() ?: 0)
        result = 31 * result + (userAlias?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CommunicationCenterPointerEvent(relativeX=$relativeX, relativeY=$relativeY, videoWidth=$videoWidth, videoHeight=$videoHeight, streamId=$streamId, userAlias=$userAlias)"
    }
}
