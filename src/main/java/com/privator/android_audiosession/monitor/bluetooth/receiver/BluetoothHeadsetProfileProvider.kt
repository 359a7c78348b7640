package com.privator.android_audiosession.monitor.bluetooth.receiver

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.BluetoothHeadsetProfileProviderRequestListener

/**
 * Asks the system for the headset profile proxy and tells the listener when it is available, lost, or
 * can't be had.
 */
class BluetoothHeadsetProfileProvider(
    private val context: Context,
    private val listener: BluetoothHeadsetProfileProviderRequestListener
) : BluetoothProfile.ServiceListener {

    private var headset: BluetoothHeadset? = null

    @Suppress("DEPRECATION")
    fun getHeadsetProfileProxy() {
        // Without a Bluetooth adapter or the permission to use it, there is no proxy to be had.
        val requested = runCatching { BluetoothAdapter.getDefaultAdapter()?.getProfileProxy(context, this, BluetoothProfile.HEADSET) }
        if (requested.getOrNull() != true) listener.onBluetoothHeadsetProfileUnavailable()
    }

    @Suppress("DEPRECATION")
    fun disposeHeadsetProfileProxy() {
        val proxy = headset ?: return
        headset = null
        BluetoothAdapter.getDefaultAdapter()?.closeProfileProxy(BluetoothProfile.HEADSET, proxy)
    }

    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        headset = proxy as BluetoothHeadset
        listener.onBluetoothHeadsetProfileAvailable(proxy)
    }

    override fun onServiceDisconnected(profile: Int) {
        val proxy = headset ?: return
        headset = null
        listener.onBluetoothHeadsetProfileDisconnected(proxy)
    }
}
