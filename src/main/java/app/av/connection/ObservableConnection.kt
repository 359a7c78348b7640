package app.av.connection

/**
 * Exposes a notifier of type X that relays connection events to observers of type T.
 */
interface ObservableConnection<T : ConnectionObserver, X : ConnectionNotifier<T>> {

    /**
     * Get the {see ConnectionNotifier}
     * @return the implemented {see ConnectionNotifier}
     */
    fun getObservers(): X

}
