package com.privator.android_audiosession.registry

/**
 * Strategy used to sort the list of available items
 */
interface SortStrategy<T> {

    /**
     * Sort the check list of items
     * @param items the check list of items to sort
     */
    fun sort(items: MutableList<T>)
}
