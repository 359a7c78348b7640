/*
 * Prepends value to the string; a null receiver stays null.
 */
package com.privator.android_sdk.utils

fun String?.prefix(value: String): String? = this?.let { "$value$this" } ?: this
