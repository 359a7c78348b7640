package com.privator.core_av

import com.privator.core_av.room.RoomUser
import org.webrtc.MediaStream
import java.util.UUID

/**
 * Provides a representation of an incoming or outgoing stream.
 *
 * @property streamId the stream's id
 */
open class Stream internal constructor(val isRemote: Boolean) {

  /**
   * The underlying media stream
   */
  var mediaStream: MediaStream? = null

  /**
   * The stream attributes
   */
  var attributes: Map<String, Any>? = null
      internal set

  /**
   * The user owner of the stream
   */
  var roomUser: RoomUser? = null
      internal set

  /**
   * Checks if the stream has audio enabled
   */
  var hasAudio: Boolean = true
      internal set

  /**
   * Checks if the stream has video enabled
   */
  var hasVideo: Boolean = true
      internal set

  /**
   * Checks if the stream has data enabled
   */
  var hasData: Boolean = true
      internal set

  /**
   * This is only the fallback mute state. isAudioMuted reads it only while the media stream has no
   * audio tracks; otherwise the tracks' enabled flags decide.
   */
  private var audioMuted: Boolean = false

  private var videoMuted: Boolean = false

  /**
   * Checks if the stream is screensharing
   */
  var isScreenshare: Boolean = false
    internal set

  /**
   * Checks if the stream is a broadcast
   */
  var isBroadcast: Boolean = false
    internal set

  // The stream id
  var streamId: String = UUID.randomUUID().toString()
      /**
       * Defaults to a random UUID. It alone defines equality and the hash code.
       */
      internal set

  /**
   * Checks if the stream is equal to another
   *
   * @param other the other stream
   * @return True if equals, false otherwise
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // The runtime class must match, so a subclass instance never equals a plain Stream with the
    // same id.
    if (javaClass != other?.javaClass) return false
    other as Stream
    return streamId == other.streamId
  }

  /**
   * Gets the stream hashcode
   *
   * @return the unique identifier of the stream
   */
  override fun hashCode(): Int {
    return streamId.hashCode()
  }

  /**
   * Get if the stream is muted
   *
   * @return True if the stream is muted
   */
  val isAudioMuted: Boolean
    get() = audioMuted.takeIf { mediaStream?.audioTracks.isNullOrEmpty() }
        ?: runCatching { mediaStream!!.audioTracks!!.any { !it.enabled() } }.getOrDefault(false)

  /**
   * Get if the stream is muted
   *
   * @return True if the stream is muted
   */
  val isVideoMuted: Boolean
    get() = videoMuted.takeIf { mediaStream?.videoTracks.isNullOrEmpty() }
        ?: runCatching { mediaStream!!.videoTracks!!.any { !it.enabled() } }.getOrDefault(false)

  /**
   * This changes only the fallback flag. It has no effect on isAudioMuted while enabled audio
   * tracks exist.
   */
  internal fun setAudioMuted(isAudioMuted: Boolean) {
    audioMuted = isAudioMuted
  }

  internal fun setVideoMuted(isVideoMuted: Boolean) {
    videoMuted = isVideoMuted
  }

  /**
   * This sets the flag and the tracks together, so isAudioMuted agrees whichever source it reads.
   */
  internal fun setAudioEnabled(enable: Boolean) {
    audioMuted = !enable
    mediaStream?.audioTracks?.forEach { it?.setEnabled(enable) }
  }

  /**
   * Unlike setAudioEnabled this is public. It disables every video track, and null entries are
   * skipped.
   */
  fun setVideoEnabled(enable: Boolean) {
    videoMuted = !enable
    mediaStream?.videoTracks?.forEach { it?.setEnabled(enable) }
  }

   override fun toString(): String {
    return "Stream(streamId='$streamId', attributes=$attributes, roomUser=$roomUser, hasAudio=$hasAudio, hasVideo=$hasVideo, hasData=$hasData, isBroadcast=$isBroadcast isScreenshare=$isScreenshare isAudioMuted=$isAudioMuted, isVideoMuted=$isVideoMuted)"
  }
}
