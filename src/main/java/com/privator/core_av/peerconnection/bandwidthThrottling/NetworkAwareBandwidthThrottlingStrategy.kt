/*
 * Chooses the bandwidth cap for the base class's SDP rewrite from the current connection: Wi-Fi
 * yields wifiMaxBandwidth, any other state yields cellularMaxBandwidth, and Int.MAX_VALUE applies
 * when no context is reachable.
 */
package com.privator.core_av.peerconnection.bandwidthThrottling

import android.content.Context
import app.av.connection.isMobileConnected
import app.av.connection.isWifiConnected
import java.lang.ref.WeakReference

class NetworkAwareBandwidthThrottlingStrategy(val wifiMaxBandwidth: Int, val cellularMaxBandwidth: Int) : AbstractBandwidthThrottlingStrategy() {

    /**
     * The Android context
     */
    @Transient
    private var mContext: WeakReference<Context>? = null

    /**
     * Constructor of the network aware transmission strategy
     */
    constructor(context: Context, wifiMaxBandwidth: Int = Int.MAX_VALUE, cellularMaxBandwidth: Int = 600) : this(wifiMaxBandwidth, cellularMaxBandwidth) {
        mContext = WeakReference(context)
    }

    /**
     * With Int.MAX_VALUE, sdpMaxBw never lowers an existing b=AS value. The primary constructor
     * leaves mContext null, so that path always applies when it is used, as it does once the weak
     * reference is cleared.
     */
    override fun maxBandwidth(): Int =
            mContext?.get()?.let {
                when {
                    isWifiConnected(it) -> wifiMaxBandwidth
                    isMobileConnected(it) -> cellularMaxBandwidth
                    else -> cellularMaxBandwidth
                }
            } ?: Int.MAX_VALUE
}
