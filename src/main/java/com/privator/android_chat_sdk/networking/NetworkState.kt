/*
 * Describes a load's state. success and both running states return shared instances, while failed
 * builds a new state holding its message. As a data class, equality compares status and msg.
 */
package com.privator.android_chat_sdk.networking

internal data class NetworkState private constructor(val status: NetworkStatus, val msg: String?) {

    companion object {
        private val SUCCESS = NetworkState(NetworkStatus.SUCCESS, null)
        private val RUNNING_BEFORE = NetworkState(NetworkStatus.RUNNING_LOAD_BEFORE, null)
        private val RUNNING_AFTER = NetworkState(NetworkStatus.RUNNING_LOAD_AFTER, null)

        fun success(): NetworkState {
            return SUCCESS
        }

        fun runningAfter(): NetworkState {
            return RUNNING_AFTER
        }

        fun runningBefore(): NetworkState {
            return RUNNING_BEFORE
        }

        fun failed(msg: String?): NetworkState {
            return NetworkState(NetworkStatus.FAILED, msg)
        }
    }
}
