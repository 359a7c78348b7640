package com.privator.android_audiosession.registry

import com.privator.android_common.observer.ObserverCollection

/**
 * A contract for observable registry implementations
 */
interface Registry<T> {

    /**
     * Contains the current registry items list
     */
    val items: List<T>

    /**
     * Contains the observer collection. Please be aware that not all Registry implementations will implement this!
     */
    val observersCollection: ObserverCollection<RegistryObserver<T>>?

    /**
     * Item's sort strategy, if null no sort is applied
     */
    var sortStrategy: SortStrategy<T>?

    /**
     * Get the current item
     */
    var currentItem: T?

    /**
     * Add the given audio device to the registry
     * None will happen if the audio device is already present
     * @param audioOutputDevice the item to add to the registry
     */
    fun add(audioOutputDevice: T)

    /**
     * Remove the given audio device from the registry
     * None will happen if the audio device is not present
     * @param audioOutputDevice the item to remove from the registry
     */
    fun remove(audioOutputDevice: T)

    /**
     * Update the given audio device from the registry,
     * if item is present and different than the one in the list
     * @param audioOutputDevice the item to update
     * @return true if item is updated, false otherwise
     */
    fun update(audioOutputDevice: T): Boolean

    /**
     * Clear registry items
     */
    fun clear()

    /**
     * Apply the sorting strategy to the items if not null
     */
    fun sort()

    /**
     * Add the given observer to this registry observers
     * @param observer the audio devices registry observer
     */
    fun addObserver(observer: RegistryObserver<T>)

    /**
     * Remove the given observer from this registry observers
     * @param observer the audio devices registry observer
     */
    fun removeObserver(observer: RegistryObserver<T>)
}
