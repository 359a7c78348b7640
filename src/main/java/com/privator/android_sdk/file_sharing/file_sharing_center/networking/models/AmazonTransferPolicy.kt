/*
 * Transfer policy variant that adds the map Gson reads from the JSON field amzHeaders.
 */
package com.privator.android_sdk.file_sharing.file_sharing_center.networking.models

import com.google.gson.annotations.SerializedName

import java.util.HashMap

internal class AmazonTransferPolicy(@SerializedName("amzHeaders") val headers: HashMap<String, String>) : PrivatorTransferPolicy()
