package com.privator.android_audiosession.registry

/**
 * A contract for observers of a registry
 */
interface RegistryObserver<T> {
    /**
     * Called when the registry add the new item
     */
    fun onItemAdded(item: T)

    /**
     * Called when the registry item is updated
     */
    fun onItemUpdated(item: T)

    /**
     * Called when the registry remove the item
     */
    fun onItemRemoved(item: T)

    /**
     * Called when the current item changed
     */
    fun onCurrentItemChanged(item: T)
}
