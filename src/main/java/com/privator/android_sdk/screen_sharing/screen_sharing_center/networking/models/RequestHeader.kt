/*
 * Carries the API version plus platform details, defaulting to a freshly built RequestPlatform.
 */
package com.privator.android_sdk.screen_sharing.screen_sharing_center.networking.models

internal data class RequestHeader(val apiVersion: String, val platform: RequestPlatform = RequestPlatform())
