/*
 * Rounds floats by their decimal text and copies iterables into typed arrays.
 */
package com.privator.android_sdk.utils

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Rounding the toString() text avoids binary error; HALF_EVEN turns 2.5 at zero decimals into 2,
 * and failures such as NaN return the receiver unchanged.
 */
fun Float.roundFloat(decimals: Int) = runCatching {
    BigDecimal(toString()).setScale(decimals, RoundingMode.HALF_EVEN).toFloat()
}.getOrDefault(this)

inline fun <reified T : Any> Iterable<T>.toArray(): Array<T> {
    val array = arrayOfNulls<T>(count())
    forEachIndexed { i, item -> array[i] = item }
    @Suppress("UNCHECKED_CAST")
    return array as Array<T>
}
