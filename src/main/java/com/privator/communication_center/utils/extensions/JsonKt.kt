package com.privator.communication_center.utils.extensions

import com.google.gson.Gson
import org.json.JSONObject

/**
 * Convert an object to JSONObject
 */
fun Gson.toJSON(obj: Any): JSONObject {
    // Serializes with the receiver Gson.
    return JSONObject(this.toJson(obj))
}
