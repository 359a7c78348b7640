package com.privator.android_sdk.utils

import android.os.CountDownTimer
import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.FieldProperty
import com.privator.android_common.cached

private val mainHandlerCache = cached<WeakHandler?> { WeakHandler(Looper.getMainLooper()) }

var sdkUiThread : WeakHandler? by mainHandlerCache

/**
 * Gives any CountDownTimer a tag, which reads null until set.
 */
private val tagProperty = FieldProperty<CountDownTimer, Any?> { null }
var CountDownTimer.tag: Any? by tagProperty

/**
 * If sdkUiThread yields null, func runs at once on the calling thread.
 */
fun runOnUiThread(func: () -> Unit): Unit = runOnHandler(sdkUiThread, func)

/**
 * Posts the functions on the given handler, or runs them right away when there is no handler.
 */
fun runOnHandler(handler: WeakHandler?, vararg functions: () -> Unit) =
        if (handler == null)
            /**
             * Without a handler the functions run synchronously, in order. Otherwise each is
             * posted separately, in order.
             */
            functions.forEach { it() }
        else
            functions.forEach { handler.post(InvokeRunnable(it)) }
