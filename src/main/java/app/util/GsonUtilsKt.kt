/*
 * Parses a JSON string into a class after unescapeJson strips its escaping, and turns Gson output
 * into a JSONObject.
 */
package app.util

import com.google.gson.Gson
import com.google.gson.internal.Primitives
import org.json.JSONObject
import java.lang.reflect.Type

fun <T> Gson.fromUnescapedJson(jsonBase64: String, classOfT: Class<T>): T =
    Primitives.wrap(classOfT).cast(fromJson<Any>(jsonBase64.unescapeJson(), classOfT as Type))!!

fun Gson.toJSON(obj: Any) = JSONObject(toJson(obj))
