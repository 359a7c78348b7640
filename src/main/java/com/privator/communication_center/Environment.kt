package com.privator.communication_center

import com.privator.communication_center.env.EnvironmentImpl

/**
 * Environment
 *
 * CommunicationCenter operates on multiple environments
 * The supported [EnvironmentImpl] are
 * - [production]
 * - [sandbox]
 *
 */
interface Environment {

    /**
     * environment url
     */
    val url: String

    /**
     * Named companion: Kotlin calls Environment.production(); Java needs
     * Environment.Configuration.production().
     */
    companion object Configuration {

        /**
         * The production environment
         *
         * @return [Environment]
         *
         * Production is well suited for the final APK, but ultimately it depends on your account settings.
         */
        fun production(): Environment {
            // Same socket path and empty third argument as sandbox; only the base URL differs.
            return EnvironmentImpl("https://production.sdk.example", "/sdk/socket", "")
        }

        /**
         * The sandbox environment
         *
         * @return [Environment]
         *
         * Sandbox is well suited for development purpose, but ultimately it depends on your account settings.
         */
        fun sandbox(): Environment {
            return EnvironmentImpl("https://sandbox.sdk.example", "/sdk/socket", "")
        }

    }

}
