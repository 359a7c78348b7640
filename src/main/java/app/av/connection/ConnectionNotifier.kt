/*
 * Acts as a ConnectionObserver that relays each of its three events to every observer in the
 * inherited registry, wrapping each loop in executeOnMain with coreAV.executor.
 */
package app.av.connection

import app.observers.ObserverRegistry
import app.util.executeOnMain

open class ConnectionNotifier<T : ConnectionObserver> : ObserverRegistry<T>(), ConnectionObserver {

    override fun onDisconnected() {
        executeOnMain(coreAV.executor) {
            observers.forEach { it.onDisconnected() }
        }
    }

    override fun onConnected() {
        executeOnMain(coreAV.executor) {
            observers.forEach { it.onConnected() }
        }
    }

    override fun onReconnecting() {
        executeOnMain(coreAV.executor) {
            observers.forEach { it.onReconnecting() }
        }
    }
}
