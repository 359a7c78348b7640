package com.privator.android_chat_sdk.commons

import android.os.HandlerThread
import android.os.Looper
import com.badoo.mobile.util.WeakHandler

/**
 * UI Thread
 */
val uiThread: WeakHandler by lazy { WeakHandler(Looper.getMainLooper()) }

/**
 * IO Thread
 */
val ioThread: WeakHandler by lazy { HandlerThread("ioThread").apply { start() }.let { WeakHandler(it.looper) } }

/**
 * Queues func on the shared ioThread and returns before it runs.
 */
fun IO(func: () -> Unit) {
    run(ioThread, func)
}

fun UI(func: () -> Unit) {
    run(uiThread, func)
}

/**
 * Posts the functions to the handler, or runs them on the calling thread when no handler is given.
 */
fun run(handler: WeakHandler?, vararg functions: () -> Unit) {
    // Without a handler, functions run synchronously on the caller, in order.
    if (handler == null) {
        for (function in functions) function()
        return
    }
    for (function in functions) handler.post(function)
}
