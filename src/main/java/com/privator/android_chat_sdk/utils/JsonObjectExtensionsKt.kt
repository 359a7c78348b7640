package com.privator.android_chat_sdk.utils

import org.json.JSONObject

/**
 * null safe and throw-safe json value getter for string
 *
 * @param key attribute name
 * @return value or null
 */
internal fun JSONObject.optStringOrNull(key: String): String? {
    val value = optStringOr(key, fallback = "")
    // Missing keys, JSON null and empty strings all become null.
    return if (value == "") null else value
}

/**
 * null safe and throw-safe json value getter for string
 *
 * @param key attribute name
 * @param fallback value to return in case of errors
 * @return value or fallback value if not found
 */

internal fun JSONObject.optStringOr(key: String, fallback: String): String {
    var ret = fallback
    runCatching {
        // isNull is true for absent or JSON-null keys, which keeps the fallback. If an exception
        // is thrown, the result is "" rather than the fallback.
        if (!isNull(key)) ret = optString(key, fallback)
    }.getOrElse { ret = "" }
    return ret
}
