/*
 * Copies into this bundle every entry of the other bundle whose key it does not already hold, so
 * keys already here always win. Each value is matched by runtime type to the put call of that
 * type. Array and ArrayList values try several typed puts in a row. A SparseArray throws, and
 * values of any other type are skipped.
 */
package com.privator.android_sdk.utils

import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import java.io.Serializable

internal fun Bundle.mergeMissing(bundle: Bundle) {
    // Checking containsKey first means a key mapped to null here still blocks the other bundle's
    // value.
    for (key in bundle.keySet()) if (!containsKey(key)) when (val value = bundle.get(key)) {
        is Boolean -> putBoolean(key, value)
        is Byte -> putByte(key, value)
        is Short -> putShort(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is Float -> putFloat(key, value)
        is Double -> putDouble(key, value)
        is Char -> putChar(key, value)
        is CharSequence -> putCharSequence(key, value)
        is String -> putString(key, value)
        is Bundle -> putBundle(key, value)
        is Parcelable -> putParcelable(key, value)
        is Serializable -> putSerializable(key, value)
        is BooleanArray -> putBooleanArray(key, value)
        is ShortArray -> putShortArray(key, value)
        is IntArray -> putIntArray(key, value)
        is LongArray -> putLongArray(key, value)
        is FloatArray -> putFloatArray(key, value)
        is DoubleArray -> putDoubleArray(key, value)
        is CharArray -> putCharArray(key, value)
        is Array<*> -> {
            // A cast that fails throws inside runCatching and is dropped, but a later put that
            // succeeds replaces an earlier one under the same key.
            runCatching { putStringArray(key, value as Array<out String>) };
            runCatching { putCharSequenceArray(key, value as Array<out CharSequence>) };
            runCatching { putParcelableArray(key, value as Array<out Parcelable>) }
        }
        is ArrayList<*> -> {
            // Casts to generic lists are not checked at runtime, so the value left under the key
            // comes from the last put.
            runCatching { putIntegerArrayList(key, value as ArrayList<Int>) };
            runCatching { putStringArrayList(key, value as ArrayList<String>) };
            runCatching { putParcelableArrayList(key, value as ArrayList<Parcelable>) };
            runCatching { putCharSequenceArrayList(key, value as ArrayList<CharSequence>) }
        }
        is SparseArray<*> -> throw UnsupportedOperationException("Not supported SparseArray type!")
        else -> Unit
    }
}
