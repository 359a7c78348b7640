package app.sdp

import java.util.regex.Pattern
import org.webrtc.SessionDescription

/**
 * Utility for reordering codecs in a [SessionDescription] SDP.
 */
class SdpCodecMunger {

  /**
   * Moves the payload types in [toFront] right after the first three fields of the `m=` line.
   * Returns null if the line has no payload types.
   */
  private fun reorderPayloadTypes(
    toFront: List<String>,
    mLine: String,
  ): String? {
    val split = mLine.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    // The first three fields are media, port and protocol, so three or fewer means no payload
    // types.
    if (split.size <= 3) {
      return null
    }
    val header: MutableList<String?> = ArrayList(
      split.toList().subList(0, 3),
    )
    val payloadTypes: MutableList<String?> = ArrayList(
      split.toList().subList(3, split.size),
    )
    // Removing first keeps each moved type from appearing twice. For example, "m=audio 9
    // UDP/TLS/RTP/SAVPF 103 111" with toFront [111] becomes "m=audio 9 UDP/TLS/RTP/SAVPF 111 103".
    payloadTypes.removeAll(toFront)
    val reordered = ArrayList<String?>()
    reordered.addAll(header)
    reordered.addAll(toFront)
    reordered.addAll(payloadTypes)
    return reordered.joinToString(" ")
  }

  /**
   * Prefers [codec] for [mediaType]. Returns the original SDP unchanged if the codec is not present.
   */
  private fun preferCodec(
    sdesc: SessionDescription,
    mediaType: String,
    codec: String,
  ): SessionDescription {
    try {
      val lines = sdesc.description.split("\r\n".toRegex()).dropLastWhile { it.isEmpty() }
        .toTypedArray()
      // Only the first matching m= line is reordered.
      val mLineIndex = lines.indexOfFirst { it.contains("m=$mediaType") }
      if (mLineIndex == -1) {
        return sdesc
      }
      val codecPayloadTypes: MutableList<String> = ArrayList()
      // Matches rtpmap lines such as "a=rtpmap:111 opus/48000/2" and captures "111". The codec
      // name must match case exactly, and a trailing CR is tolerated.
      val pattern = Pattern.compile("^a=rtpmap:(\\d+) $codec(/\\d+)+[\r]?$")
      for (line in lines) {
        val m = pattern.matcher(line)
        if (m.matches()) {
          codecPayloadTypes.add(m.group(1))
        }
      }
      if (codecPayloadTypes.isEmpty()) {
        return sdesc
      }
      val newMLine = reorderPayloadTypes(
        codecPayloadTypes,
        lines[mLineIndex],
      )
      if (newMLine != null) {
        lines[mLineIndex] = newMLine
        // The split dropped the final empty element, so the trailing CRLF is restored here.
        return SessionDescription(sdesc.type, lines.joinToString("\r\n", postfix = "\r\n"))
      }
    } catch (_: Throwable) {
      /* intentionally ignored */
    }

    // Fallback → return unchanged description
    return sdesc
  }

  /** Applies the desired audio/video codec preferences and returns the modified SDP. */
  fun applyCodecPreferences(
    description: SessionDescription,
    audio: CodecPreference?,
    video: CodecPreference?,
  ): SessionDescription {
    // Audio is applied first, and video then works on that result.
    var modified = description
    audio?.let { modified = preferCodec(modified, it.mediaType, it.codecName) }
    video?.let { modified = preferCodec(modified, it.mediaType, it.codecName) }
    return modified
  }

  /**
   * Defines codec preferences for a specific media type.
   *
   * @param mediaType Type of media (e.g. "audio").
   * @param codecName Name of the codec (e.g. "opus").
   */
  sealed class CodecPreference(
    val mediaType: String,
    val codecName: String,
  ) {
    /**
     * Represents a preference for an **audio** codec.
     *
     * @param codecName Name of the codec (defaults to `"opus"`).
     */
    class AudioCodecPreference(
      codecName: String? = null,
    ) : CodecPreference(
      "audio",
      codecName ?: "opus",
    )
  }
}
