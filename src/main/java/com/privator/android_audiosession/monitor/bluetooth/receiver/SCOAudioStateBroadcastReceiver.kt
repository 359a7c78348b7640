/*
 * Maps the audio manager's SCO state broadcasts to connected and disconnected calls on the
 * listener.
 */
package com.privator.android_audiosession.monitor.bluetooth.receiver

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnSCOAudioStateUpdateListener

/**
 * Tells the listener when the Bluetooth SCO audio link goes up or down.
 */
class SCOAudioStateBroadcastReceiver(private val listener: OnSCOAudioStateUpdateListener) :
    ToggleableBroadcastReceiver(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as the error state, which, like the connecting state, matches no
        // branch and is ignored.
        when (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR)) {
            AudioManager.SCO_AUDIO_STATE_CONNECTED -> listener.onScoAudioConnected()
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> listener.onScoAudioDisconnected()
        }
    }
}
