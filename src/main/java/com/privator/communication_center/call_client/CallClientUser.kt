/*
 * Holds one user's profile, keyed only by its alias: all other fields are mutable and ignored by
 * equals and hashCode, so instances sharing an alias compare equal.
 */
package com.privator.communication_center.call_client

import com.privator.communication_center.call.UserStatus

data class CallClientUser(override val userAlias: String) : User {
    var companyId: String? = null
    var role: String? = null
    override var email: String? = null
    override var firstName: String? = null
    override var lastName: String? = null
    override var image: String? = null
    override var status: UserStatus = UserStatus.UNKNOWN
    override val canVideo = true

    override fun toString(): String {
        return "User(userAlias='$userAlias', companyId=$companyId, role=$role, email=$email, firstName=$firstName, lastName=$lastName, image=$image, status=$status, canVideo=$canVideo)"
    }

    /**
     * Identical references are equal; otherwise only another CallClientUser with the same alias
     * matches, so other User types never do.
     */
    override fun equals(other: Any?): Boolean {
        return if (this !== other)
            if (other is CallClientUser)
                userAlias == other.userAlias
            else false else true
    }

    override fun hashCode(): Int {
        return userAlias.hashCode()
    }
}
