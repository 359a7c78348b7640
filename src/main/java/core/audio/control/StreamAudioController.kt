/*
 * Drives an optional audio dispatcher through init, start, stop and dispose, and keeps the
 * audio-enabled setting in step with an optional stream. With no dispatcher, each lifecycle call
 * leaves the dispatcher side untouched.
 */
package core.audio.control

import com.privator.core_av.Stream
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.audio.dispatcher.AudioDispatcher

class StreamAudioController(
    override val audioDispatcher: AudioDispatcher? = null,
    private val stream: Stream? = null
) : AudioController {

    private var audioEnabledFlag = true

    // Without a stream the local flag is used; a failing stream query reports audio as disabled.
    override var audioEnabled: Boolean
        get() = if (stream == null) audioEnabledFlag else runCatching { stream?.isAudioMuted == false }.getOrDefault(false)
        set(enabled) {
            audioEnabledFlag = enabled
            stream?.setAudioEnabled(enabled)
        }

    override fun onDispose() {
        audioDispatcher?.dispose()
    }

    override fun onInit() {
        // The setting is captured before init so that a disabled value is written again, to both
        // flag and stream, once the dispatcher is set up.
        val muteAfterStart = !audioEnabled
        audioDispatcher?.init()
        if (muteAfterStart) audioEnabled = false
    }

    override fun onStart() {
        audioDispatcher?.start()
    }

    override fun onStop() {
        audioDispatcher?.stop()
    }
}
