package com.privator.communication_center

import com.google.gson.Gson
import okhttp3.OkHttpClient

/**
 * Contract returned by init; callers see only these members.
 */
interface CommunicationCenterInterface {

    /**
     * Custom gson for features
     */
    val gson: Gson

    /**
     * OkHttpClient
     */
    val httpStack: OkHttpClient

    /**
     * release the singleton instance
     */
    fun release()
}
