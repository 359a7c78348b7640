package com.privator.android_sdk.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privator.android_sdk.notification.BroadcastNotifierFactory.AbstractBroadcastNotifier

/**
 * The base of a broadcast receiver which receives broadcast with a extra payload EVENT.
 * The class usually extends the notifier, and so EVENT can be any of the method defined in notifier.
 *
 * @param action the action to which the receiver is subscribed.
 */
abstract class BaseEventBroadcastReceiver(val action: String) : BroadcastReceiver() {

    companion object {
        const val TAG: String = "CALL_EVENT_RCV"
    }

    lateinit var context: Context

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        if (intent.action != action) return
        val event = intent.getStringExtra(AbstractBroadcastNotifier.EVENT) ?: return

        val data = intent?.extras?.getSerializable(AbstractBroadcastNotifier.DATA) as? List<*>

        if (data != null) {
            val method = this::class.java.methods.find { it.name == event }
            method?.invoke(this, *data.toTypedArray())
            return
        }

        val method = this::class.java.getDeclaredMethod(event)
        method?.invoke(this)
    }
}
