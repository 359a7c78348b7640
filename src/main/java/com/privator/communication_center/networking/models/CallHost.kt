/*
 * Holds a url, query and path, plus a nullable token read from the serialized field jwt.
 */
package com.privator.communication_center.networking.models

import com.google.gson.annotations.SerializedName

class CallHost {
    @SerializedName("jwt")
    var token: String? = null
    var url: String = ""
    var query: String = ""
    var path: String = ""
}
