package com.privator.communication_center.call_client

/**
 * CallClientStatus set of different status of the call client during its life cycle.
 */
enum class CallClientStatus {
    /**
     * Reported through CallClientInstance.status; once DESTROYED, the client should not be used
     * again.
     */
    INITIALIZING, RECONNECTING, RUNNING, STOPPING, STOPPED, DESTROYED
}
