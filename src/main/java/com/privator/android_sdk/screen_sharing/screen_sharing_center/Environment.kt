/*
 * Describes a server endpoint, with factory functions for production and sandbox that differ only
 * in base URL.
 */
package com.privator.android_sdk.screen_sharing.screen_sharing_center

interface Environment {

    /**
     * This is a named companion, so callers can write Environment.production() or
     * Environment.Configuration.sandbox().
     */
    companion object Configuration {
        fun production(): Environment {
            return EnvironmentImpl(
                    url = "https://production.example",
                    path = "/sdk/socket",
                    query = ""
            )
        }

        fun sandbox(): Environment {
            return EnvironmentImpl(
                    url = "https://sandbox.example",
                    path = "/sdk/socket",
                    query = ""
            )
        }
    }
}
