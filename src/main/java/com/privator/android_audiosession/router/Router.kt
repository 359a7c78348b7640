package com.privator.android_audiosession.router

/**
 * Interface that define a Router options to route some [T]
 *
 * @param T the type to route.
 */
interface Router<T> {

    /**
     * [onRouterItemChangedObservers] list containing all the [OnRouterItemChangedObserver] observers.
     */
    val onRouterItemChangedObservers: RouterObserverCollection<T>

    /**
     * Route on the selected [T] set.
     *
     * @param item the [T] to set as current item.
     */
    fun route(item: T)

    /**
     * Add a [OnRouterItemChangedObserver] observer to the observers list.
     *
     * @param observer the [OnRouterItemChangedObserver]
     */
    fun addObserver(observer: OnRouterItemChangedObserver<T>)

    /**
     * Remove a [OnRouterItemChangedObserver] observer from the observers list.
     *
     * @param observer the [OnRouterItemChangedObserver]
     */
    fun removeObserver(observer: OnRouterItemChangedObserver<T>)

}
