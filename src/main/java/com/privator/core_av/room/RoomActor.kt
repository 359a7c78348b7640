/*
 * Describes a room participant by id, view and stream, and derives its audio and video disabled
 * flags from that stream.
 */
package com.privator.core_av.room

import com.privator.core_av.Stream
import com.privator.core_av.view.StreamView

interface RoomActor {

    val id: String?
    val view: StreamView?
    val stream: Stream?

    val isAudioDisabled: Boolean
        get() = stream?.isAudioMuted ?: true

    /**
     * As with audio, a null stream reports video as disabled through the true fallback.
     */
    val isVideoDisabled: Boolean
        get() = stream?.isVideoMuted ?: true

    /** Disable the stream audio */
    fun disableAudio(disable: Boolean)

    /** Disable the stream video */
    fun disableVideo(disable: Boolean)

}
