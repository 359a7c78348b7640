package com.privator.communication_center.utils

import com.privator.android_common.observer.BaseObserverCollection
import java.lang.reflect.Proxy

/**
 * A new collection of type [T] (an ObserverCollection that is also its observer type): a proxy that keeps the
 * observers and calls each of them on the main thread.
 */
internal inline fun <reified T> observerCollection(): T = Proxy.newProxyInstance(
    T::class.java.classLoader, arrayOf(T::class.java), BaseObserverCollection<Any>(getMainHandler())
) as T
