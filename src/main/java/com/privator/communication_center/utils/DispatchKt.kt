package com.privator.communication_center.utils

import com.badoo.mobile.util.WeakHandler

/**
 * Built on first use only; Kotlin's lazy is synchronized by default, so every caller shares one io
 * thread and handler.
 */
private val ioHandlerLazy: Lazy<WeakHandler> = lazy(IoHandlerInitializer)

private val mainHandlerLazy: Lazy<WeakHandler> = lazy(MainHandlerInitializer)

/**
 * Run on io thread
 */
fun runOnIoThread(func: () -> Unit) {
    runOnHandler(getIoHandler(), func)
}

/**
 * Run on main thread
 */
fun runOnMainThread(func: () -> Unit) {
    runOnHandler(getMainHandler(), func)
}

/**
 * Run on handler, or directly on the calling thread when no handler is given
 */
fun runOnHandler(handler: WeakHandler?, vararg functions: () -> Unit) {
    // A null handler runs every function at once, in order, on the calling thread, instead of
    // posting it.
    when (handler) {
        null -> {
            for (func in functions)
                func()
        }
        else -> {
            for (func in functions)
                handler.post(FunctionRunnable(func))
        }
    }
}

/**
 * IO handler
 */
fun getIoHandler(): WeakHandler = ioHandlerLazy.value

/**
 * Main handler
 */
fun getMainHandler(): WeakHandler = mainHandlerLazy.value
