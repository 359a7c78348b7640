package com.privator.android_common.observer

import com.badoo.mobile.util.WeakHandler
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ExecutorService

/**
 * Invocation handler of an [ObserverCollection] proxy. The collection's own methods change or read the
 * observer list; any other method is an observer callback and is called on every observer registered at
 * the time of the call. The calls are taken in order on the [executor] (on the calling thread without
 * one), and the observers are called on the [handler].
 */
class BaseObserverCollection<T>(
    private val handler: WeakHandler,
    private val executor: ExecutorService? = null
) : InvocationHandler {

    private val observers = mutableListOf<T>()

    @Suppress("UNCHECKED_CAST")
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        val arguments = args ?: emptyArray()
        when (method.declaringClass) {
            Any::class.java -> return when (method.name) {
                "equals" -> proxy === arguments[0]
                "hashCode" -> System.identityHashCode(proxy)
                else -> "ObserverCollection@" + Integer.toHexString(System.identityHashCode(proxy))
            }
            ObserverCollection::class.java -> enqueue {
                when (method.name) {
                    "add" -> observers.add(arguments[0] as T)
                    "remove" -> observers.remove(arguments[0] as T)
                    "clear" -> observers.clear()
                    "contains" -> (arguments[1] as (Boolean) -> Unit)(observers.contains(arguments[0] as T))
                    "forEach" -> deliver { (arguments[0] as (T) -> Unit)(it) }
                }
            }
            else -> enqueue { deliver { call(method, it, arguments) } }
        }
        return null
    }

    private fun enqueue(operation: () -> Unit) {
        if (executor == null) synchronized(observers) { operation() } else executor.execute(operation)
    }

    /**
     * Called from [enqueue], so the list is read in the order of the calls.
     */
    private fun deliver(action: (T) -> Unit) {
        val snapshot = observers.toList()
        handler.post { snapshot.forEach(action) }
    }

    private fun call(method: Method, observer: T, arguments: Array<out Any?>) {
        try {
            method.invoke(observer, *arguments)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }
}
