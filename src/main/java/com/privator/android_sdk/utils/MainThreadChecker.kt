/*
 * Checks whether a thread owns the main Looper by reference identity; both assert helpers throw a
 * plain Throwable when the check fails.
 */
package com.privator.android_sdk.utils

import android.os.Looper

object MainThreadChecker {

    @JvmOverloads
    fun assertOnMainThread(thread: Thread = Thread.currentThread()): Unit = if (!isOnMainThread(thread)) throw Throwable("This execution requires to be called on main thread!!") else Unit

    @JvmOverloads
    fun assertNotOnMainThread(thread: Thread = Thread.currentThread()): Unit = if (isOnMainThread(thread)) throw Throwable("This execution requires to be called on main thread!!") else Unit

    @JvmOverloads
    fun isOnMainThread(thread: Thread = Thread.currentThread()): Boolean = Looper.getMainLooper().thread === thread

}
