/*
 * Lazy initializer that starts a dedicated background HandlerThread and returns a handler posting
 * onto its looper.
 */
package com.privator.communication_center.utils

import android.os.HandlerThread
import com.badoo.mobile.util.WeakHandler

internal object IoHandlerInitializer : () -> WeakHandler {

    /**
     * Creates and starts an io thread handler
     */
    override fun invoke(): WeakHandler {
        val ioThread = HandlerThread("ioThread")
        ioThread.start()
        return WeakHandler(ioThread.looper)
    }
}
