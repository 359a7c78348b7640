package com.privator.android_sdk.call.model

import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.communication_center.call.CallType
import com.privator.communication_center.call_client.CallClient
import com.privator.core_av.Stream
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomState

/**
 * Utility function to determine if a stream is mine or not.
 * @return True if it is mine, false otherwise
 */
internal fun Stream.isMyStream(): Boolean {
    return roomUser?.userAlias == PrivatorSDKClient.getInstance().myAlias
}

/**
 * Utility function to determine if a user is my user or not.
 */
internal fun ParticipantStream.isMyUserStream(): Boolean {
    return stream.isMyStream()
}

/**
 * Utility function to determine if a stream is reconnecting or not.
 * @return true if it is reconnecting, false otherwise
 */
internal fun ParticipantStream.isReconnecting(): Boolean {
    // Uses the first registered room that holds this stream; false when none does.
    return Room.Registry.rooms.firstOrNull { it.streams.contains(stream) }?.run { roomState == RoomState.RECONNECTING } ?: false
}

/**
 * Utility function to determine if a stream is audio only or not.
 * If there is no ongoing call type or no room containing the stream, it is audio only.
 * If the room is not connected, another user stream is audio only, while my stream is audio only
 * unless its video capturer is enabled.
 * If it is a screenshare it's not audio only.
 * Otherwise it detects the call type and it checks:
 * if call type is audio only => the stream is audio only
 * the stream must have video otherwise it is considered audio only
 * if call type is audio upgradable => if the other participant has not upgraded or the video is muted the stream is audio only.
 * if call type is audio video => if the remote user video is muted the stream is audio only.
 * @return true if it is audio only, false otherwise
 */
internal fun ParticipantStream.isAudioOnlyUser(): Boolean {
    stream.let {
        // No ongoing call or call type means audio only.
        val callType = CallClient.getInstance().ongoingCall?.options?.callType ?: return true
        val room = Room.Registry.rooms.firstOrNull { room -> it in room.streams } ?: return true

        // A stream without a room user matches no participant.
        val participant = CallClient.getInstance().ongoingCall?.participants?.allParticipants?.find { participant ->
            participant.user.userAlias == it.roomUser?.userAlias
        }

        when {
            // Before connecting, my stream is audio only unless its capturer video is enabled.
            room.roomState != RoomState.CONNECTED -> return if (!it.isMyStream()) true else room.getPublisher(it)?.capturer?.video?.videoEnabled?.not() ?: true
            // Comes after the room state check, so a screenshare in a room that is not connected
            // can still be audio only.
            it.isScreenshare -> return false
            // && binds tighter than ||; upgradable needs a matching, upgraded participant with
            // unmuted video.
            callType == CallType.AUDIO_ONLY || !it.hasVideo || callType == CallType.AUDIO_UPGRADABLE && (null == participant || !participant.hasUpgraded || it.isVideoMuted) || callType == CallType.AUDIO_VIDEO && it.isVideoMuted -> return true
        }
    }
    return false
}
