/*
 * Routes call audio to a chosen Bluetooth headset and reports each step to observers as
 * AudioOutputDevice.BLUETOOTH updates. route() first fetches the BluetoothHeadset profile proxy if
 * needed, then finds the device. startScoAudio() then moves it forward one stage per call: connect
 * the device, make it active, and finally start SCO. Broadcast callbacks for device connection,
 * device activation and SCO state call back into startScoAudio() or the SCO handlers. These
 * callbacks share connectingBluetoothDevice, bluetoothHeadset, isBluetoothScoOn and state, and two
 * main-looper handlers resend start or stop SCO requests every second until the SCO state callback
 * agrees.
 */
package com.privator.android_audiosession.router

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_audiosession.extensions.aliasOrName
import com.privator.android_audiosession.extensions.canGetActiveDevice
import com.privator.android_audiosession.extensions.connectBluetoothDevice
import com.privator.android_audiosession.extensions.getActiveDevice
import com.privator.android_audiosession.extensions.getBluetoothConnectionStatus
import com.privator.android_audiosession.extensions.getDisconnectedBluetoothDevices
import com.privator.android_audiosession.extensions.setActiveDevice
import com.privator.android_audiosession.extensions.toAudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHeadsetConnectionReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHeadsetProfileProvider
import com.privator.android_audiosession.monitor.bluetooth.receiver.SCOAudioStateBroadcastReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.BluetoothHeadsetProfileProviderRequestListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHeadsetConnectionListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnSCOAudioStateUpdateListener
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_common.observer.BaseObserverCollection
import java.lang.reflect.Proxy
import java.util.concurrent.Executors

/**
 * Bluetooth device router
 *
 * Use to interact with the BluetoothHeadset
 *
 * @param applicationContext [Context]
 */
internal class BluetoothAudioOutputRouter(applicationContext: Context) : AudioOutputRouter<AudioOutputDevice.BLUETOOTH>, OnSCOAudioStateUpdateListener, OnBluetoothHeadsetConnectionListener {

    private val applicationContext: Context = applicationContext

    /**
     * State
     */
    private var state = State.IDLE

    /**
     * Observers, notified on the main looper through a single thread executor
     */
    @Suppress("UNCHECKED_CAST")
    override val onRouterItemChangedObservers: RouterObserverCollection<AudioOutputDevice.BLUETOOTH> = Proxy.newProxyInstance(
            RouterObserverCollection::class.java.classLoader,
            arrayOf(RouterObserverCollection::class.java),
            BaseObserverCollection<OnRouterItemChangedObserver<AudioOutputDevice.BLUETOOTH>>(WeakHandler(Looper.getMainLooper()), Executors.newSingleThreadExecutor())
    ) as RouterObserverCollection<AudioOutputDevice.BLUETOOTH>

    /**
     * Is sco on
     */
    private var isBluetoothScoOn: Boolean = false

    /**
     * Default listeners
     */
    private var scoAudioStateBroadcastReceiver: SCOAudioStateBroadcastReceiver = SCOAudioStateBroadcastReceiver(this)

    /**
     * The device the current routing targets; null means nothing is being routed. The connection
     * callbacks ignore every other device, and route() uses it to reject a second device while one
     * is in progress.
     */
    var connectingBluetoothDevice: BluetoothDevice? = null

    /**
     * Audio manager
     */
    private val audioManager: AudioManager = applicationContext.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Handlers for sco
     */
    private var startScoTimer: WeakHandler = WeakHandler(Looper.getMainLooper())

    /**
     * Handlers for stop sco
     */
    private var stopScoTimer: WeakHandler = WeakHandler(Looper.getMainLooper())

    private val bluetoothHeadsetConnectionReceiver = BluetoothHeadsetConnectionReceiver(this)

    /**
     * Null until the profile proxy arrives through retrieveBluetoothHeadsetProxy.
     * connectingDeviceFailure sets it back to null, so the next selection fetches a new proxy.
     */
    internal var bluetoothHeadset: BluetoothHeadset? = null

    /**
     * Bluetooth device router routing states
     */
    enum class State {
        /**
         * ROUTING lasts from route() until a connected or failed outcome sets IDLE again.
         */
        IDLE, ROUTING
    }

    /**
     * Registers both receivers with the application context at construction. dispose() unregisters
     * them with the same context.
     */
    init {
        scoAudioStateBroadcastReceiver.enable(applicationContext)
        bluetoothHeadsetConnectionReceiver.enable(applicationContext)
    }

    /**
     * @see AudioOutputRouter.route
     */
    override fun route(item: AudioOutputDevice.BLUETOOTH) {
        // Routing the device that is already being connected again returns at once, and no
        // observer is notified.
        if (connectingBluetoothDevice?.address == item.identifier) return
        // A second device is refused only while ROUTING and another target is set. The new item
        // gets onItemConnectionFailed, and the routing already under way continues.
        if (state == State.ROUTING && connectingBluetoothDevice != null) {
            val message = "BluetoothAudioOutputRouter.route | unable to route item ${item.name} because another routing is in progress for item ${connectingBluetoothDevice?.name}..."
            AudioCallSession.instance.logger?.error(2, message = message)
            onRouterItemChangedObservers.onItemConnectionFailed(item, Throwable(message))
            return
        }

        state = State.ROUTING

        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.route | routing item ${item.name}...")

        // Sends downgraded states for the previous target's related devices, then clears the
        // target before the new lookup.
        resetConnectingDevice(true)

        // Pending retries from an earlier routing would otherwise call startBluetoothSco or
        // onScoAudioDisconnected for the wrong target.
        startScoTimer.removeCallbacksAndMessages(null)

        stopScoTimer.removeCallbacksAndMessages(null)

        selectBluetoothAudioDevice(item)
    }

    override fun addObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice.BLUETOOTH>) {
        onRouterItemChangedObservers.add(observer)
    }

    override fun removeObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice.BLUETOOTH>) {
        onRouterItemChangedObservers.remove(observer)
    }

    /**
     * @see AudioOutputRouter.dispose
     */
    override fun dispose() {
        isBluetoothScoOn = false
        // Observers are cleared before the receivers are unregistered and the timers are
        // cancelled.
        onRouterItemChangedObservers.clear()
        scoAudioStateBroadcastReceiver.disable(applicationContext)
        bluetoothHeadsetConnectionReceiver.disable(applicationContext)
        startScoTimer.removeCallbacksAndMessages(null)
        stopScoTimer.removeCallbacksAndMessages(null)
        state = State.IDLE
    }

    /**
     * Does nothing when no target is set. Otherwise it reports the target with deviceState
     * (DISCONNECTED by default) as updated and then as failed, returns to IDLE and clears the
     * target. The proxy is dropped first, so a later route() fetches a new one.
     */
    private fun connectingDeviceFailure(deviceState: AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus = AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.DISCONNECTED) {
        this.bluetoothHeadset = null
        connectingBluetoothDevice?.toAudioOutputDevice(deviceState)?.let {
            onRouterItemChangedObservers.onItemUpdated(it)

            if (connectingBluetoothDevice != null)
                onRouterItemChangedObservers.onItemConnectionFailed(it, Throwable("Bluetooth interface has been disabled."))

            state = State.IDLE
            resetConnectingDevice()
        }
    }

    /**
     * @see OnBluetoothHeadsetConnectionListener.onBluetoothDeviceConnected
     */
    override fun onBluetoothDeviceConnected(bluetoothDevice: BluetoothDevice) {
        // Reached after connectBluetoothDevice succeeds. Calling startScoAudio again moves the
        // target to the activation or SCO stage, now that it appears among the headset's connected
        // devices.
        connectingBluetoothDevice?.let {
            if (bluetoothDevice != it) return
            this.connectingBluetoothDevice = bluetoothDevice
            startScoAudio(bluetoothDevice)
        }
    }

    /**
     * @see OnBluetoothHeadsetConnectionListener.onBluetoothDeviceBecameActive
     */
    override fun onBluetoothDeviceBecameActive(bluetoothDevice: BluetoothDevice) {
        // Reached after activateDevice succeeds, so startScoAudio can move on to starting SCO.
        connectingBluetoothDevice?.let {
            if (bluetoothDevice != it) return
            this.connectingBluetoothDevice = bluetoothDevice
            startScoAudio(bluetoothDevice)
        }
    }

    /**
     * @see OnBluetoothHeadsetConnectionListener.onBluetoothDeviceDisconnected
     */
    override fun onBluetoothDeviceDisconnected(bluetoothDevice: BluetoothDevice) {
    }

    /**
     * @see OnSCOAudioStateUpdateListener.onScoAudioConnected
     */
    override fun onScoAudioConnected() {

        // The flag is set and both timers are cancelled before anything else, so the start polling
        // stops even if this connection turns out to be for another device.
        isBluetoothScoOn = true

        stopScoTimer.removeCallbacksAndMessages(null)

        startScoTimer.removeCallbacksAndMessages(null)

        if (!isBluetoothScoOn) return

        // SCO came up with no target, for example after stopScoAudio cleared it, so it is shut
        // down again.
        if (connectingBluetoothDevice == null) {
            stopScoAudio()
            return
        }

        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.onScoAudioConnected | sco audio connected...")

        // Uses !! on the proxy, so this path needs bluetoothHeadset to be set. The device with
        // audio is taken from the headset rather than assumed to be the target.
        val audioConnectedDevice = bluetoothHeadset!!.connectedDevices!!.find { bluetoothHeadset!!.isAudioConnected(it) }

        // Success only when the device carrying audio is the target: observers get PLAYING_AUDIO
        // as an update and as connected, and routing returns to IDLE.
        if (audioConnectedDevice == connectingBluetoothDevice) {
            audioConnectedDevice?.toAudioOutputDevice(AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.PLAYING_AUDIO)?.let {
                onRouterItemChangedObservers.onItemUpdated(it)
                onRouterItemChangedObservers.onItemConnected(it)
            }
            state = State.IDLE
            return
        }

        // SCO is up on another device: the target is reported failed with CONNECTED status, and
        // SCO is torn down.
        if (connectingBluetoothDevice != null)
            onRouterItemChangedObservers.onItemConnectionFailed(connectingBluetoothDevice!!.toAudioOutputDevice(AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.CONNECTED), Throwable("Unable to start sco audio through: ${connectingBluetoothDevice!!.name}"))

        stopScoAudio()
    }

    /**
     * @see OnSCOAudioStateUpdateListener.onScoAudioDisconnected
     */
    override fun onScoAudioDisconnected() {

        isBluetoothScoOn = false

        stopScoTimer.removeCallbacksAndMessages(null)

        startScoTimer.removeCallbacksAndMessages(null)

        // The helper is called inside run on the proxy. When no proxy exists, the list is empty
        // and no update is sent below.
        val pairedDevices = bluetoothHeadset?.run { getDisconnectedBluetoothDevices() } ?: emptyList()

        // Every device in both the connected list and the helper's list, apart from the target,
        // gets its downgraded state, because SCO is no longer carrying audio.
        bluetoothHeadset?.connectedDevices?.intersect(pairedDevices)?.filter { it != connectingBluetoothDevice }?.forEach {
            onRouterItemChangedObservers.onItemUpdated(downGradeDeviceState(it))
        }

        if (isBluetoothScoOn) return

        // With no target, the disconnect is the expected end of stopScoAudio, so routing simply
        // goes IDLE.
        if (connectingBluetoothDevice == null) {
            state = State.IDLE
            return
        }

        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.onScoAudioDisconnected | sco audio disconnected...")

        // SCO dropped while a target is still set, so the stage sequence is restarted for that
        // target.
        startScoAudio(connectingBluetoothDevice!!)
    }

    /**
     * Stop sco audio
     */
    fun stopScoAudio() {

        // The target is cleared before the stop is requested, so the later onScoAudioDisconnected
        // takes its no-target branch instead of restarting SCO.
        resetConnectingDevice(true)

        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.stopScoAudio | stopping sco audio...")

        startScoTimer.removeCallbacksAndMessages(null)

        // Whichever device currently carries audio is shown as DEACTIVATING while the stop is
        // pending.
        bluetoothHeadset?.connectedDevices?.find {
            bluetoothHeadset!!.isAudioConnected(it)
        }?.let {
            onRouterItemChangedObservers.onItemUpdated(it.toAudioOutputDevice(AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.DEACTIVATING))
        }

        stopScoTimer()

        state = State.IDLE
    }

    /**
     * Works out the state a device falls back to once it stops being the target. Example: a device
     * with audio while the SCO flag is on gives DEACTIVATING; a device that is only connected
     * gives CONNECTED; any other device gives AVAILABLE. It uses !! on bluetoothHeadset, so
     * callers must have a proxy.
     */
    private fun downGradeDeviceState(bluetoothDevice: BluetoothDevice) = bluetoothDevice.toAudioOutputDevice(
            when {
                bluetoothHeadset!!.isAudioConnected(bluetoothDevice) && isBluetoothScoOn -> {
                    AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.DEACTIVATING
                }
                bluetoothHeadset!!.connectedDevices.contains(bluetoothDevice) -> {
                    AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.CONNECTED
                }
                else -> {
                    AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.AVAILABLE
                }
            }
    )

    /**
     * Reset device
     *
     * @param downgradeState [Boolean]
     */
    private fun resetConnectingDevice(downgradeState: Boolean = false) {
        startScoTimer.removeCallbacksAndMessages(null)

        val pairedDevices = bluetoothHeadset?.run { getDisconnectedBluetoothDevices() } ?: emptyList()

        // Downgrades are sent only when a target existed, so a reset with no target stays silent.
        if (downgradeState && connectingBluetoothDevice != null)
            bluetoothHeadset?.connectedDevices?.intersect(pairedDevices)?.forEach {
                onRouterItemChangedObservers.onItemUpdated(downGradeDeviceState(it))
            }

        connectingBluetoothDevice = null
    }

    /**
     * Retrieve the proxy
     */
    private fun retrieveBluetoothHeadsetProxy(bluetoothHeadsetDevice: AudioOutputDevice.BLUETOOTH) {
        // The profile proxy arrives asynchronously. On success the same selection is run again,
        // now with the proxy set. The other two outcomes end the routing through
        // connectingDeviceFailure and cancel both timers.
        BluetoothHeadsetProfileProvider(applicationContext.applicationContext, object : BluetoothHeadsetProfileProviderRequestListener {
            override fun onBluetoothHeadsetProfileAvailable(bluetoothHeadSet: BluetoothHeadset) {
                AudioCallSession.instance.logger?.info(2, message = "BluetoothAudioOutputRouter.retrieveBluetoothHeadsetProxy | headset proxy available...")
                this@BluetoothAudioOutputRouter.bluetoothHeadset = bluetoothHeadSet
                selectBluetoothAudioDevice(bluetoothHeadsetDevice)
            }

            override fun onBluetoothHeadsetProfileUnavailable() {
                this@BluetoothAudioOutputRouter.isBluetoothScoOn = false
                AudioCallSession.instance.logger?.error(2, message = "BluetoothAudioOutputRouter.retrieveBluetoothHeadsetProxy | headset proxy unavailable...")
                connectingDeviceFailure()
                stopScoTimer.removeCallbacksAndMessages(null)
                startScoTimer.removeCallbacksAndMessages(null)
            }

            override fun onBluetoothHeadsetProfileDisconnected(bluetoothHeadSet: BluetoothHeadset) {
                this@BluetoothAudioOutputRouter.isBluetoothScoOn = false
                AudioCallSession.instance.logger?.info(2, message = "BluetoothAudioOutputRouter.retrieveBluetoothHeadsetProxy | headset proxy disconnected...")
                connectingDeviceFailure()
                stopScoTimer.removeCallbacksAndMessages(null)
                startScoTimer.removeCallbacksAndMessages(null)
            }

        }).getHeadsetProfileProxy()
    }

    /**
     * Select Bluetooth device
     */
    private fun selectBluetoothAudioDevice(bluetoothHeadsetDevice: AudioOutputDevice.BLUETOOTH) {
        if (bluetoothHeadset == null) {
            AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.selectBluetoothDevice | retrieving headset proxy...")
            retrieveBluetoothHeadsetProxy(bluetoothHeadsetDevice)
            return
        }

        // Looks first among the headset's connected devices by address. If none matches, it falls
        // back to bonded devices, matching either the address or the alias/name against the item's
        // name.
        var bluetoothDevice: BluetoothDevice? = bluetoothHeadset!!.connectedDevices.firstOrNull { it.address == bluetoothHeadsetDevice.identifier }

        if (bluetoothDevice == null)
            bluetoothDevice = BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.firstOrNull { it.address == bluetoothHeadsetDevice.identifier || it.aliasOrName == bluetoothHeadsetDevice.name }

        if (bluetoothDevice != null) {
            connectingBluetoothDevice = bluetoothDevice
            val outputDevice = bluetoothDevice.toAudioOutputDevice(bluetoothHeadset!!.getBluetoothConnectionStatus(bluetoothDevice))

            // Turns the headset's reported status into the next step shown to observers. Example:
            // AVAILABLE becomes CONNECTING, CONNECTED becomes ACTIVATING, and ACTIVE becomes
            // CONNECTING_AUDIO. A device that already has audio becomes PLAYING_AUDIO, and any
            // other status is kept as is.
            outputDevice.bluetoothConnectionStatus = when {
                bluetoothHeadset!!.isAudioConnected(bluetoothDevice) || outputDevice.bluetoothConnectionStatus == AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.PLAYING_AUDIO -> AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.PLAYING_AUDIO
                outputDevice.bluetoothConnectionStatus == AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.AVAILABLE -> AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.CONNECTING
                outputDevice.bluetoothConnectionStatus == AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.CONNECTED -> AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.ACTIVATING
                outputDevice.bluetoothConnectionStatus == AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.ACTIVE -> AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.CONNECTING_AUDIO
                else -> outputDevice.bluetoothConnectionStatus
            }

            onRouterItemChangedObservers.onItemConnecting(outputDevice)

            AudioCallSession.instance.logger?.debug(2, message = "Bluetooth device is connected, setting active: ${bluetoothDevice.aliasOrName}")
            startScoAudio(bluetoothDevice)
            return
        }

        // No device matches the address or name, so only a failure is reported. No target is set.
        onRouterItemChangedObservers.onItemConnectionFailed(bluetoothHeadsetDevice, Throwable("Unable to route audio to device $bluetoothHeadsetDevice : device not found!"))
    }

    /**
     * Start audio
     *
     * @param bluetoothDevice [BluetoothDevice]
     */
    private fun startScoAudio(bluetoothDevice: BluetoothDevice) {

        // Ends the routing as a failure if the target was cleared, the proxy was lost or the
        // default adapter is disabled.
        if (connectingBluetoothDevice == null || bluetoothHeadset == null || !BluetoothAdapter.getDefaultAdapter().isEnabled) {
            connectingDeviceFailure()
            return
        }

        // Membership is checked by alias/name, not address. A device that is not connected is
        // asked to connect, and its connected broadcast calls this method again.
        val isContained = bluetoothHeadset!!.connectedDevices.find { it.aliasOrName == bluetoothDevice.aliasOrName } != null

        if (!isContained) {
            AudioCallSession.instance.logger?.debug(2, message = "Will connect: ${bluetoothDevice.aliasOrName}")
            connectBluetoothDevice(bluetoothHeadset!!, bluetoothDevice)
            return
        }

        // The activation stage applies only when the headset can report an active device and that
        // device differs from the target. Otherwise it goes straight to starting SCO.
        if (connectingBluetoothDevice == bluetoothDevice && bluetoothHeadset?.canGetActiveDevice() == true && bluetoothHeadset?.getActiveDevice() != bluetoothDevice) {
            AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.startScoAudio | setting device active ${bluetoothDevice.name}...")

            onRouterItemChangedObservers.onItemUpdated(bluetoothDevice.toAudioOutputDevice(AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.ACTIVATING))

            activateDevice(bluetoothHeadset!!, bluetoothDevice)
            return
        }

        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.startScoAudio | starting sco audio ${bluetoothDevice.name}...")

        onRouterItemChangedObservers.onItemUpdated(bluetoothDevice.toAudioOutputDevice(AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.CONNECTING_AUDIO))

        startScoTimer()
    }

    /**
     * Start sco timer
     */
    private fun startScoTimer() {
        // Clears earlier retries so that only one polling loop exists at a time.
        startScoTimer.removeCallbacksAndMessages(null)

        if (!isBluetoothScoOn)
            audioManager.startBluetoothSco()

        // When the flag is already on, nothing is scheduled and onScoAudioConnected is not called
        // from here.
        if (isBluetoothScoOn) return

        startScoTimer.postDelayed(object : Runnable {
            override fun run() {
                // SCO counts as up when the AudioManager reports SCO on and the headset reports
                // audio on the target. Each second without that, startBluetoothSco is sent again
                // and the check is scheduled once more.
                val shouldRestartBluetoothSco = !(audioManager.isBluetoothScoOn && bluetoothHeadset?.isAudioConnected(connectingBluetoothDevice) == true)

                if (isBluetoothScoOn || !shouldRestartBluetoothSco) {
                    onScoAudioConnected()
                    return
                }
                audioManager.startBluetoothSco()
                startScoTimer.postDelayed(this, 1000L)
            }
        }, 1000L)
    }

    /**
     * Stop sco timer
     */
    private fun stopScoTimer() {
        // The mirror of startScoTimer: while the flag stays on, stopBluetoothSco is resent every
        // second. Once the flag turns off, onScoAudioDisconnected runs here even if the broadcast
        // already ran it.
        stopScoTimer.removeCallbacksAndMessages(null)

        if (isBluetoothScoOn)
            audioManager.stopBluetoothSco()

        if (!isBluetoothScoOn) return

        stopScoTimer.postDelayed(object : Runnable {
            override fun run() {
                if (isBluetoothScoOn) {
                    audioManager.stopBluetoothSco()
                    stopScoTimer.postDelayed(this, 1000L)
                    return
                }
                onScoAudioDisconnected()
            }
        }, 1000L)
    }

    /**
     * Connect bluetooth device
     *
     * @param bluetoothHeadset [BluetoothHeadset]
     * @param bluetoothDevice [BluetoothDevice]
     */
    private fun connectBluetoothDevice(bluetoothHeadset: BluetoothHeadset, bluetoothDevice: BluetoothDevice) {
        AudioCallSession.instance.logger?.debug(2, message = "BluetoothAudioOutputRouter.connectBluetoothDevice | connecting device ${bluetoothDevice.name}...")
        onRouterItemChangedObservers.onItemUpdated(bluetoothDevice.toAudioOutputDevice(AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.CONNECTING))
        // The extension's boolean result decides the path. On true, the routing waits for
        // onBluetoothDeviceConnected; on false, the device is marked FAILED and audio falls back
        // to the session's current Bluetooth output.
        if (bluetoothHeadset.connectBluetoothDevice(bluetoothDevice)) return

        bluetoothDevice.toAudioOutputDevice(AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.FAILED).let {
            onRouterItemChangedObservers.onItemUpdated(it)
            onRouterItemChangedObservers.onItemConnectionFailed(it, Throwable("Unable to connect bluetooth headset: ${bluetoothDevice.aliasOrName}"))
            restartSCOonCurrentActiveDevice()
        }
    }

    /**
     * Activate bluetooth device
     *
     * @param bluetoothHeadset [BluetoothHeadset]
     * @param bluetoothDevice [BluetoothDevice]
     */
    private fun activateDevice(bluetoothHeadset: BluetoothHeadset, bluetoothDevice: BluetoothDevice) {
        // On true, the routing waits for onBluetoothDeviceBecameActive. On false, the device is
        // reported in its downgraded state rather than FAILED before the fallback.
        if (bluetoothHeadset.setActiveDevice(bluetoothDevice)) return

        downGradeDeviceState(bluetoothDevice).let {
            onRouterItemChangedObservers.onItemUpdated(it)
            onRouterItemChangedObservers.onItemConnectionFailed(it, Throwable("Unable to connect bluetooth headset: ${bluetoothDevice.aliasOrName}"))
            restartSCOonCurrentActiveDevice()
        }
    }

    /**
     * Falls back to the session's current output after a failed switch. A non-Bluetooth output
     * just ends the routing as IDLE. If the current Bluetooth device is not among the connected
     * devices, the method returns and leaves state unchanged.
     */
    private fun restartSCOonCurrentActiveDevice() {
        if (AudioCallSession.instance.currentAudioOutputDevice !is AudioOutputDevice.BLUETOOTH) {
            state = State.IDLE
            return
        }

        val bluetoothDevice = bluetoothHeadset?.connectedDevices?.firstOrNull { it.address == (AudioCallSession.instance.currentAudioOutputDevice as AudioOutputDevice.BLUETOOTH).address } ?: return
        connectingBluetoothDevice = bluetoothDevice

        // When SCO is already on, the restored device is reported as playing at once. Otherwise
        // the SCO start polling is started for it.
        if (isBluetoothScoOn)
            bluetoothDevice.toAudioOutputDevice(AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.PLAYING_AUDIO).let {
                onRouterItemChangedObservers.onItemUpdated(it)
                onRouterItemChangedObservers.onItemConnected(it)
                state = State.IDLE
            }
        else
            startScoTimer()
    }
}
