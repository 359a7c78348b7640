package com.privator.communication_center.networking.models

import com.privator.communication_center.call_client.CallClientUser
import com.google.gson.annotations.SerializedName

/**
 * The model representing response from server on [User] signed in
 */
internal data class AuthResponse(
        //The user
        var user: CallClientUser,
        //The client supported version information
        @SerializedName("versioning") var clientSupportDetails: ClientSupportDetails)
