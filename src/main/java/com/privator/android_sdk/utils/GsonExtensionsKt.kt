package com.privator.android_sdk.utils

import com.privator.android_sdk.PrivatorSDK
import com.google.gson.Gson
import org.json.JSONObject

/**
 * Serializes with the SDK instance's Gson rather than the receiver. Throws if PrivatorSDK.instance
 * is null.
 */
internal fun Gson.toJSON(obj: Any): JSONObject = JSONObject((PrivatorSDK.instance!! as PrivatorSDK).gson.toJson(obj))
