package com.privator.communication_center.call

/**
 * The status of a user, as the server describes it; a user starts as UNKNOWN.
 */
enum class UserStatus {
    UNKNOWN
}
