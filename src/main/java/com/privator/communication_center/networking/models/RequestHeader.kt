/*
 * Carries API version; platform details default from the running library.
 */
package com.privator.communication_center.networking.models

data class RequestHeader(val apiVersion: String, val platform: RequestPlatform = RequestPlatform())
