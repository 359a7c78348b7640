package com.privator.android_audiosession.monitor.bluetooth.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

/**
 * A receiver of the given broadcast [actions] that is registered by [enable] and unregistered by
 * [disable], each taking effect once.
 */
abstract class ToggleableBroadcastReceiver(private vararg val actions: String) : BroadcastReceiver() {

    private var enabled = false

    fun enable(context: Context) {
        if (enabled) return
        enabled = true
        context.registerReceiver(this, IntentFilter().apply { actions.forEach { addAction(it) } })
    }

    fun disable(context: Context) {
        if (!enabled) return
        enabled = false
        context.unregisterReceiver(this)
    }
}
