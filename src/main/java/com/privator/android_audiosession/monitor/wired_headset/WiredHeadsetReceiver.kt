/*
 * Broadcast receiver that reads the plug state extra and forwards it to its listener as a plugged
 * or unplugged call, logging each step.
 */
package com.privator.android_audiosession.monitor.wired_headset

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privator.android_audiosession.session.AudioCallSession

/**
 * Wired headset receiver
 *
 *
 * @property listener wired headset listener
 *
 * @suppress
 */
internal class WiredHeadsetReceiver(val listener: WiredHeadsetReceiverListener) : BroadcastReceiver() {

    companion object {
        const val PARAM_STATE = "state"
        const val STATE_UNPLUGGED = 0
        const val STATE_PLUGGED = 1
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing state extra counts as unplugged.
        val state = intent.getIntExtra(PARAM_STATE, STATE_UNPLUGGED)
        // Only an unplugged sticky replay is skipped, so registering with no headset sends no
        // detach, while a sticky plugged state still reaches the listener.
        if (isInitialStickyBroadcast && state == 0) {
            return
        }

        AudioCallSession.instance.logger?.info(2, message = "WiredHeadsetReceiver.onReceive | receiving broadcast...")

        // Any other state value is logged as received but triggers no callback.
        when (state) {
            STATE_PLUGGED -> {
                listener.onWiredHeadsetPlugged()
                AudioCallSession.instance.logger?.info(2, message = "WiredHeadsetReceiver.onReceive | receiving broadcast: state plugged...")
            }
            STATE_UNPLUGGED -> {
                listener.onWiredHeadsetUnplugged()
                AudioCallSession.instance.logger?.info(2, message = "WiredHeadsetReceiver.onReceive | receiving broadcast: state unplugged...")
            }
        }
    }
}
