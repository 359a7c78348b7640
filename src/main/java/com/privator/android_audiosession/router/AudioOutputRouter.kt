package com.privator.android_audiosession.router

import com.privator.android_audiosession.model.AudioOutputDevice

/**
 * An [AudioOutputRouter] to route audio.
 */
interface AudioOutputRouter<T : AudioOutputDevice> : Router<T> {

    /**
     * Cleanup all resources and observers
     */
    fun dispose()
}
