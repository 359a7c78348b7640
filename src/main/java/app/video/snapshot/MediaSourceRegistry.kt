/*
 * Holds one process-wide MediaSource per string key; putTrack ignores a key already filled, so
 * removeTrack must clear it first.
 */
package app.video.snapshot

import org.webrtc.MediaSource

object MediaSourceRegistry {
    private val tracks = mutableMapOf<String, MediaSource>()

    fun getTrack(key: String): MediaSource? = tracks[key]

    fun putTrack(key: String, track: MediaSource) {
        if (tracks[key] != null) return

        tracks[key] = track
    }

    fun removeTrack(key: String) = tracks.remove(key)
}
