package com.privator.android_common

import java.util.Collections
import java.util.WeakHashMap
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Backing field for an extension property: one value per receiver, created by [initializer] on the
 * first read and dropped with the receiver.
 */
class FieldProperty<R, T>(private val initializer: (R) -> T) : ReadWriteProperty<R, T> {

    private val values = Collections.synchronizedMap(WeakHashMap<R, T>())

    override fun getValue(thisRef: R, property: KProperty<*>): T = synchronized(values) {
        if (values.containsKey(thisRef)) values.getValue(thisRef)
        else initializer(thisRef).also { values[thisRef] = it }
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        values[thisRef] = value
    }
}
