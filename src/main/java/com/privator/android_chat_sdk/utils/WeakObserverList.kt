package com.privator.android_chat_sdk.utils

import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Observers held weakly, so an observer nobody else keeps goes away by itself. Subclasses read [observers] (a
 * copy) and call each observer under the read [lock].
 */
internal open class WeakObserverList<T> {

    protected val lock = ReentrantReadWriteLock()

    private val references = mutableListOf<WeakReference<T>>()

    protected val observers: Iterable<WeakReference<T>>
        get() = lock.read { references.toList() }

    fun addObserver(observer: T) {
        lock.write {
            references.removeAll { it.get() == null }
            if (references.none { it.get() == observer }) references.add(WeakReference(observer))
        }
    }

    fun removeObserver(observer: T) {
        lock.write { references.removeAll { it.get() == null || it.get() == observer } }
    }

    fun removeAllObservers() {
        lock.write { references.clear() }
    }
}
