/*
 * Offers two preset environments, each an EnvironmentImpl with its own host, a "/rest/" path and
 * an empty query string.
 */
package com.privator.android_chat_sdk.networking

/**
 * Defines the request environment of your chat app
 */
interface Environment {
    companion object Configuration
    {
        fun production() : Environment
        {
            return EnvironmentImpl("https://production.service.example", "/rest/", "")
        }

        fun sandbox() : Environment
        {
            return EnvironmentImpl("https://sandbox.service.example", "/rest/", "")
        }
    }
}
