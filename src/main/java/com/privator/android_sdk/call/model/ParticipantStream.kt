/*
 * Pairs an AV stream with the user's details and its display state. Equality and hashing use only
 * the user alias and the stream id, so keep stream and userDetails unchanged while an instance is
 * a key in a hash set or map.
 */
package com.privator.android_sdk.call.model

import com.privator.android_sdk.utils.provider.UserDetails
import com.privator.core_av.Stream

class ParticipantStream(
    internal var stream: Stream,
    internal var userDetails: UserDetails = UserDetails.Builder(stream.roomUser?.userAlias ?: "").build(),
    internal var isMirror: Boolean = false,
    /** The kind of capturer of a local stream: camera, screen or application. */
    internal var capturerType: Class<*>? = null
) {
    /**
     * Pinning, speaking and audio level play no part in equality.
     */
    internal var isPinned: Boolean = false
    internal var isSpeaking: Boolean = false
    internal var audioLevel: Int = 0

    override fun equals(other: Any?): Boolean {
        if (other !is ParticipantStream) return false
        return userDetails.userAlias == other.userDetails.userAlias && stream.streamId == other.stream.streamId
    }

    override fun hashCode(): Int = java.util.Objects.hash(userDetails.userAlias, stream.streamId)
}
