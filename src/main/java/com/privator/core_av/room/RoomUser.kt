package com.privator.core_av.room

import com.privator.core_av.BaseUser

/**
 *  Room user model
 *
 *  @property userAlias A user alias
 *  @property firstName A user first name
 *  @property lastName A user last name
 *  @property email A user email
 */
data class RoomUser(

        /**
         * User alias
         */
        override var userAlias: String? = null,

        /**
         * User first name
         */
        override var firstName: String? = null,

        /**
         * User last name
         */
        override var lastName: String? = null,

        /**
         * User email
         */
        override var email: String? = null,

        /**
         * User image
         */
        override var image: String? = null

) : BaseUser
