package com.privator.communication_center.networking.models

/**
 * The model representing user info
 */
internal class CallUser(var userInfo: UserInfo) {
    /**
     * Nests the alias under userInfo rather than holding it at top level.
     */
    internal data class UserInfo(var alias: String)
}
