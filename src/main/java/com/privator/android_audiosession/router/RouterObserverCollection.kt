package com.privator.android_audiosession.router

import com.privator.android_common.observer.ObserverCollection

/**
 * Interface used to notify all the registered [OnRouterItemChangedObserver] observers
 *
 * @param T The [T] type of item to handle.
 */
interface RouterObserverCollection<T> : ObserverCollection<OnRouterItemChangedObserver<T>>,
    OnRouterItemChangedObserver<T>
