package com.privator.android_sdk.whiteboard.collaboration_center

interface Environment {

    /**
     *  This class declares cvc production and sandbox environment.
     */
    companion object Configuration {

        /**
         * The production environment
         */
        fun production(): Environment {
            // Both environments share the socket path and an empty query; only the base url
            // differs.
            return EnvironmentImpl(
                "https://production.collab.example",
                "/sdk/socket",
                ""
            )
        }

        /**
         * The sandbox environment
         */
        fun sandbox(): Environment {
            return EnvironmentImpl(
                "https://sandbox.collab.example",
                "/sdk/socket",
                ""
            )
        }
    }
}
