package app.networking.callbacks

/**
 * @suppress
 */
internal class NullObservers : ObserverDispatcher()
