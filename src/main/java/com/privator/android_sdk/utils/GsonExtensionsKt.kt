package com.privator.android_sdk.utils

import com.google.gson.Gson
import org.json.JSONObject

/**
 * Serializes with the receiver.
 */
internal fun Gson.toJSON(obj: Any): JSONObject = JSONObject(toJson(obj))
