package com.privator.android_audiosession.monitor.bluetooth.receiver.listener

/**
 * Interface for audio SCO update listener
 */
interface OnSCOAudioStateUpdateListener {
    /**
     * Called when sco is connected, so that bluetooth microphone is detectable
     */
    fun onScoAudioConnected()

    /**
     * Called when sco is disconnected, so that bluetooth microphone is not detectable
     */
    fun onScoAudioDisconnected()
}
