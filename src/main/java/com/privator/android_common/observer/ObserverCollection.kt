package com.privator.android_common.observer

/**
 * A collection of observers. Observable interfaces extend it together with their observer interface, and a
 * dynamic proxy backed by [BaseObserverCollection] implements both: calling an observer method on the
 * collection calls it on every registered observer.
 */
interface ObserverCollection<T> {
    fun add(observer: T)
    fun remove(observer: T)
    fun clear()

    /**
     * Runs [action] for every registered observer, on the collection's handler.
     */
    fun forEach(action: (T) -> Unit)

    /**
     * Answers through [callback], after every add and remove called before it.
     */
    fun contains(observer: T, callback: (Boolean) -> Unit)
}
