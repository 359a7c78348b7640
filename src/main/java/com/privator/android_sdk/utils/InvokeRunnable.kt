/*
 * Adapts a Kotlin function to a Runnable so a handler can post it.
 */
package com.privator.android_sdk.utils

internal class InvokeRunnable(private val function: () -> Unit) : Runnable {
    override fun run() = function.invoke()
}
