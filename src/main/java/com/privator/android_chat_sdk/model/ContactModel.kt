package com.privator.android_chat_sdk.model

import java.io.Serializable

/**
 * A contact.
 */
data class ContactModel(
        /**
         * Returns the contact's alias
         */
        val mAlias: String,
        /**
         * Returns the contact's first name
         */
        val mFirstName: String,
        /**
         * Returns the contact's last name
         */
        val mLastName: String,
        /**
         * Returns the contact's email
         */
        val mEmail: String,
        /**
         * Returns the image of the contact.
         */
        val mImage: String) : Serializable {

    /**
     * A readable log string
     */
    override fun toString(): String {
        // Puts one field per line, with a trailing newline after the image. Equality and hashing
        // come from the data class and cover all five fields.
        return "Alias: $mAlias\n" +
                "First Name: $mFirstName\n" +
                "Last Name: $mLastName\n" +
                "Email: $mEmail\n" +
                "Image: $mImage\n"
    }
}
