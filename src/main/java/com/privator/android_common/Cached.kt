package com.privator.android_common

import kotlin.reflect.KProperty

/**
 * A delegate whose value is created by [init] on the first read and kept until it is set.
 */
class Cached<T>(private val init: () -> T) {

    private object Unset
    private var value: Any? = Unset

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun get(): T = (if (value === Unset) init().also { value = it } else value) as T

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = get()

    @Synchronized
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }
}

fun <T> cached(init: () -> T): Cached<T> = Cached(init)

/**
 * The read of a `val` delegated to [cached].
 */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
operator fun <T> Cached<T>.getValue(thisRef: Any?, property: KProperty<*>): T = get()
