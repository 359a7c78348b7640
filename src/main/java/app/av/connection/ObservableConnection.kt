package app.av.connection

/**
 * Exposes a notifier of type X that relays connection events to observers of type T.
 */
interface ObservableConnection<T : ConnectionObserver, X : ConnectionNotifier<T>> {

    /**
     * The {see ConnectionNotifier} that relays this connection's events
     */
    val observers: X

    fun connect()

    fun disconnect()

}
