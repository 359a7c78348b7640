/*
 * Wraps a Kotlin lambda as a Runnable so handlers can post it.
 */
package com.privator.communication_center.utils

class FunctionRunnable(private val function: () -> Unit) : Runnable {
    override fun run() {
        return function()
    }
}
