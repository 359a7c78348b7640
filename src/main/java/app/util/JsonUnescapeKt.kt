package app.util

import com.google.gson.Gson

/**
 * Removes all backslashes and unquotes embedded objects: "{\"b\":1}" becomes {"b":1}.
 */
fun String.unescapeJson() = replace("\\","").
    replace("\"{","{").
    replace("}\"","}")

/**
 * Gson.fromUnescapedJson, for callers that name the Gson instance as the first argument.
 */
fun <T> fromUnescapedJson(gson: Gson, json: String, classOfT: Class<T>): T = gson.fromUnescapedJson(json, classOfT)
