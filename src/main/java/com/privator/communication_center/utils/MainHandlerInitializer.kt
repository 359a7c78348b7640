/*
 * Lazy initializer returning a handler that posts work onto the main thread's looper.
 */
package com.privator.communication_center.utils

import android.os.Looper
import com.badoo.mobile.util.WeakHandler

internal object MainHandlerInitializer : () -> WeakHandler {

    override fun invoke(): WeakHandler {
        return WeakHandler(Looper.getMainLooper())
    }
}
