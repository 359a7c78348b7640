/*
 * Callbacks a connection uses to report disconnects, completed connects and reconnect attempts.
 */
package app.av.connection

interface ConnectionObserver {

    fun onDisconnected()

    fun onConnected()

    fun onReconnecting()
}
