package com.privator.communication_center.call_client

import com.privator.communication_center.call.UserStatus
import com.privator.core_av.BaseUser

/**
 * User interface,
 *
 * canVideo specifies if the user can make video calls.
 */
interface User : BaseUser {

    /**
     * The user [UserStatus].
     */
    val status: UserStatus

    /**
     * If the user can start a video.
     */
    val canVideo: Boolean
}
