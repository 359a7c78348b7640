/*
 * Parses ISO 8601 text with the shared UTC formatter from ChatDateFormatter, passing any
 * ParseException on to the caller.
 */
package com.privator.android_chat_sdk.utils

import android.annotation.SuppressLint

import java.text.ParseException
import java.util.Date

/**
 * Iso8601 parser
 *
 */

@SuppressLint("SimpleDateFormat")
@Throws(ParseException::class)
internal fun parseIso8601(iso8601: String): Date? {
    return ChatDateFormatter.iso8601Format.parse(iso8601)
}
