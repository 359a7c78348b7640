/*
 * Tracks whether the current network is metered, roaming or Wi-Fi by updating three flags from
 * capability callbacks; one shared instance comes from getInstance.
 */
package com.calravik.retail.android.device;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkMonitor extends ConnectivityManager.NetworkCallback {

    public static NetworkMonitor instance;
    public NetworkMonitor() {}

    public static NetworkMonitor getInstance() {
        // Created on the first call and reused afterwards.
        if (instance == null) { instance = new NetworkMonitor(); }
        return instance;
    }

    /**
     * All three flags start false and keep their last values until a capability change arrives;
     * onLost leaves them unchanged.
     */
    public Boolean metered = false;

    public Boolean roaming = false;

    public Boolean wifi = false;

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        // Roaming and metered are negated checks of NOT_ capabilities, so roaming is true when
        // NOT_ROAMING is absent.
        roaming = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        metered = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        wifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
    }
}
