/*
 * An abstract receiver that takes the Throwable which the exception handler broadcasts as a
 * Serializable extra and passes it to onException.
 */
package com.privator.android_sdk.exceptions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class PrivatorUnhandledExceptionBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Intents with no Throwable under the payload key are ignored without calling onException.
        val throwable: Throwable = (intent.getSerializableExtra(BaseExceptionHandler.EXTRA_THROWABLE_PAYLOAD) as? Throwable) ?: return
        onException(throwable)
    }

    abstract fun onException(e: Throwable)
}
