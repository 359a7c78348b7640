package com.privator.core_av.peerconnection.bandwidthThrottling

import java.util.regex.Pattern
import org.webrtc.SessionDescription

/**
 * Base throttling strategy
 */
@Suppress("JoinDeclarationAndAssignment")
abstract class AbstractBandwidthThrottlingStrategy {

    /**
     * Media tracks that can be throttled
     */
    enum class Track { BOTH, AUDIO, VIDEO }

    /**
     * Strategies override this method to define a different track to throttle
     */
    open fun trackToThrottle() = Track.VIDEO

    /**
     * Strategies override this method to define a different max bandwidth param based on current network availability
     */
    abstract fun maxBandwidth(): Int

    /**
     * Modify the sdp to set the desired max bandwidth
     */
    private fun sdpMaxBw(sessionDescription: SessionDescription, track: String?): SessionDescription {
        // Nothing to do
        if (track == null) return sessionDescription
        val sdpDescription: String
        // Searches only within the chosen media section, not the whole description.
        val pattern = Pattern.compile("b=AS:\\d+")
        val m = pattern.matcher(track)
        if (m.find()) {
            val res = m.group(0)
            // Digits beyond the Int range make toInt throw NumberFormatException.
            val maxBw = res.substringAfter(":").toInt()
            // Media is already limited to the preferred bandwidth
            if (maxBw <= maxBandwidth()) {
                return sessionDescription
            }
            val newBW = "b=AS:${maxBandwidth()}"
            sdpDescription = sessionDescription.description.replace(track, track.replace(res, newBW, false), false)

        } else {
            // With no limit line, one is appended after the section text, e.g. "...a=x\r\n"
            // becomes "...a=x\r\nb=AS:600\r\n".
            val newBW = "${track}b=AS:${maxBandwidth()}\r\n"
            sdpDescription = sessionDescription.description.replace(track, newBW, false)
        }
        return SessionDescription(sessionDescription.type, sdpDescription)
    }

    /**
     * Override the SDP params based on the strategy defined bandwidth.
     */
    internal open fun overrideSDPMaxBw(sessionDescription: SessionDescription): SessionDescription {
        val sdp = sessionDescription.description
        // Splitting on "m=" leaves the session header first, then one entry per media section
        // without its "m=" prefix.
        val sdpSplit = sdp.split("m=")

        return if (trackToThrottle() == Track.BOTH) {

            // Picks the first section whose text contains the lowercase track name anywhere, not
            // only in the media type.
            val audioBw = sdpSplit.firstOrNull { it.contains(Track.AUDIO.name.lowercase()) }
            val videoBw = sdpSplit.firstOrNull { it.contains(Track.VIDEO.name.lowercase()) }
            // Audio is rewritten first and video is applied to that result, so both changes
            // survive.
            sdpMaxBw(sdpMaxBw(sessionDescription, audioBw), videoBw)

        } else {

            val track = sdpSplit.firstOrNull { it.contains(trackToThrottle().name.lowercase()) }
            sdpMaxBw(sessionDescription, track)

        }

    }
}
