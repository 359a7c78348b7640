/*
 * Common base of transfer policies; Gson maps their string fields to and from JSON.
 */
package com.privator.android_sdk.file_sharing.file_sharing_center.networking.models

import com.google.gson.annotations.SerializedName

internal abstract class PrivatorTransferPolicy {

    @SerializedName("key")
    open val id: String = ""

    open val endpoint: String = ""

    /**
     * Stored under the JSON key url, not completeUrl.
     */
    @SerializedName("url")
    open val completeUrl: String = ""

    open val policy: String = ""

    open val userUploadId: String = ""
}
