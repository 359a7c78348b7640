package com.privator.android_audiosession.monitor.wired_headset

/**
 * Wired headset receiver listener
 *
 */
internal interface WiredHeadsetReceiverListener {

    /**
     * Callback triggered on plugged wired headset
     */
    fun onWiredHeadsetPlugged()

    /**
     * Callback triggered on unplugged wired headset
     */
    fun onWiredHeadsetUnplugged()
}
