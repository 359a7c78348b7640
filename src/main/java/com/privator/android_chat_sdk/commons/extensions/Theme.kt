/*
 * Resolves the theme's accent colour attribute, following references, and returns its raw data.
 */
package com.privator.android_chat_sdk.commons.extensions

import android.content.Context
import android.util.TypedValue
import com.privator.android_chat_sdk.R

fun Context.getThemeAccentColor(): Int = TypedValue().apply {
    theme.resolveAttribute(R.attr.colorAccent, this, true)
}.data
