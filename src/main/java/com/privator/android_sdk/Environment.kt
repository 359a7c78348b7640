package com.privator.android_sdk

import com.privator.android_chat_sdk.networking.Environment as ChatEnvironment
import com.privator.android_chat_sdk.networking.EnvironmentImpl as EnvironmentChatImpl
import com.privator.android_sdk.file_sharing.file_sharing_center.Environment as FileSharingEnvironment
import com.privator.android_sdk.file_sharing.file_sharing_center.EnvironmentImpl as EnvironmentFileSharingImpl
import com.privator.android_sdk.screen_sharing.screen_sharing_center.Environment as ScreenSharingEnvironment
import com.privator.android_sdk.screen_sharing.screen_sharing_center.EnvironmentImpl as EnvironmentScreenSharingImpl
import com.privator.android_sdk.whiteboard.collaboration_center.Environment as WhiteboardEnvironment
import com.privator.android_sdk.whiteboard.collaboration_center.EnvironmentImpl as EnvironmentWhiteboardImpl
import com.privator.communication_center.Environment as CallEnvironment
import com.privator.communication_center.env.EnvironmentImpl as EnvironmentCallImpl

/**
 * Responsible for providing configurable parameters to the endpoints like service urls, socket address, etc.
 * Available preconfigured production and sandbox environments.
 */
interface Environment {
    /**
     * Get the url to use according to configuration environment
     * @return [String]
     */
    val url: String

    /**
     * Get communication center environment [com.privator.communication_center.env.EnvironmentImpl]
     * @return [com.privator.communication_center.Environment]
     */
    val callEnvironment: CallEnvironment get() = this.let { env ->
        EnvironmentCallImpl(env.url, "/sdk/socket", "")
    }

    /**
     * Get chat environment [com.privator.android_chat_sdk.networking.EnvironmentImpl]
     * @return [com.privator.android_chat_sdk.networking.Environment]
     */
    val chatEnvironment: ChatEnvironment get() = this.let { env ->
        EnvironmentChatImpl(env.url, "/rest/", "")
    }

    /**
     * Get whiteboard environment [com.privator.android_sdk.whiteboard.collaboration_center.EnvironmentImpl]
     * @return [com.privator.android_sdk.whiteboard.collaboration_center.Environment]
     */
    val whiteboardEnvironment: WhiteboardEnvironment get() = this.let { env ->
        EnvironmentWhiteboardImpl(env.url, "/sdk/socket", "")
    }

    /**
     * Get file sharing environment [com.privator.android_sdk.file_sharing.file_sharing_center.EnvironmentImpl]
     * @return [com.privator.android_sdk.file_sharing.file_sharing_center.Environment]
     */
    val fileSharingEnvironment: FileSharingEnvironment get() = this.let { env ->
        EnvironmentFileSharingImpl(env.url, "/sdk/socket", "")
    }

    /**
     * Get Screen Sharing environment [com.privator.android_sdk.screen_sharing.screen_sharing_center.EnvironmentImpl]
     * @return [com.privator.android_sdk.screen_sharing.screen_sharing_center.Environment]
     */
    val screenSharingEnvironment: ScreenSharingEnvironment get() = this.let { env ->
        EnvironmentScreenSharingImpl(env.url, "/sdk/socket", "")
    }

    /**
     * Configuration available for Environments
     */
    companion object Configuration {

        /**
         * Production
         */
        fun production(): Environment = EnvironmentImpl(url = "https://production.vendor.example")

        /**
         * Sandbox; the system property privator.sandbox.url points it at another server, e.g. on this machine
         */
        fun sandbox(): Environment = EnvironmentImpl(url = System.getProperty("privator.sandbox.url", "https://sandbox.vendor.example"))

        /**
         * Current configuration
         */
        internal var currentConfiguration: Environment? = null
    }
}
