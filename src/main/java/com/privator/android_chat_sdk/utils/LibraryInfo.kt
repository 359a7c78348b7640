package com.privator.android_chat_sdk.utils

/**
 * Class that embeds sdk info
 *
 */
data class LibraryInfo(
        /**
         * sdk name
         */
        val libName: String,

        /**
         * sdk version
         */
        val libVersion: String) {
    /**
     * Example: libName "sdk", libVersion "2.1" gives "sdk/2.1".
     */
    override fun toString(): String = "$libName/$libVersion"


}
