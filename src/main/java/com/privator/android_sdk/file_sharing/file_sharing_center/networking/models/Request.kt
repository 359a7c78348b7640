package com.privator.android_sdk.file_sharing.file_sharing_center.networking.models

/**
 * Request wraps every api call body with a request header
 *
 * @param header Request header
 * @property body Request body of the actual api call
 */
internal class Request(val header: RequestHeader, val body: Any? = null)
