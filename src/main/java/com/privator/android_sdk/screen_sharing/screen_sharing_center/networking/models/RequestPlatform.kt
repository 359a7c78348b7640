/*
 * Describes the client platform sent in request headers, with the type fixed to "android" by
 * default.
 */
package com.privator.android_sdk.screen_sharing.screen_sharing_center.networking.models

import com.privator.android_sdk.screen_sharing.screen_sharing_center.ScreenSharingCenter

/**
 * Each default calls ScreenSharingCenter.getInstance()!!, so an instance must already exist before
 * one is built without explicit values; otherwise construction throws NullPointerException.
 */
internal data class RequestPlatform(val type: String = "android",
                                    val clientName: String = ScreenSharingCenter.getInstance()!!.libInfo.libName,
                                    val clientVersion: String = ScreenSharingCenter.getInstance()!!.libInfo.libVersion,
                                    val userAgent: String = ScreenSharingCenter.getInstance()!!.userAgent.toString())
