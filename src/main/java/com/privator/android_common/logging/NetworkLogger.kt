/*
 * Receives connection events: connect to a url, disconnect, messages each way, and errors.
 */
package com.privator.android_common.logging

interface NetworkLogger {
    fun onConnected(tag: String, url: String)
    fun onDisconnected(tag: String)
    fun onMessageReceived(tag: String, response: String)
    fun onMessageSent(tag: String, request: String)
    fun onError(tag: String, reason: String)
}
