/*
 * Keeps a list of observers of type T whose add, remove and clear calls return at once: each
 * change is queued on the core AV executor, which posts it to the core AV main thread, so the list
 * itself is only changed there.
 */
package app.observers

import app.util.executeOnMain
import com.privator.core_av.PrivatorCoreAV

/**
 * App observer registry
 *
 */
open class ObserverRegistry<T> {

    var observers: MutableList<T> = mutableListOf()

    val coreAV: PrivatorCoreAV = PrivatorCoreAV.getInstance()!! as PrivatorCoreAV

    open fun addObserver(observer: T) =
        coreAV.executor.executeOnMain { observers.add(observer) }

    open fun removeAllObservers() =
        coreAV.executor.executeOnMain { observers.clear() }

    open fun removeObserver(observer: T) = coreAV.executor
        .executeOnMain {
            // Only the first matching entry is removed, and an observer that is absent is ignored.
            val index = observers.indexOf(observer)
            if (index >= 0) {
                observers.removeAt(index)
            }
        }
}
