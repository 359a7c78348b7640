/*
 * Its companion builds the two preset environments, production and sandbox, which share one socket
 * path and an empty query.
 */
package com.privator.android_sdk.file_sharing.file_sharing_center

interface Environment {

    companion object Configuration {
        fun production(): Environment = EnvironmentImpl(url = "https://production.platform.example", path = "/sdk/socket", query = "")
        fun sandbox(): Environment = EnvironmentImpl(url = "https://sandbox.platform.example", path = "/sdk/socket", query = "")
    }
}
