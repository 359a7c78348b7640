/*
 * Robolectric tests drive the process-wide audio call session through a shadowed audio manager, a
 * shadowed Bluetooth adapter and headset, and system broadcasts, then check which outputs its
 * registry lists, in what order, and which output is routed. A shared observer appends every
 * connected device to `routes`, so the last entry is the latest routing, while `current` and
 * `items` read the session's own state. Before each test, `setUp` seeds an earpiece and a speaker
 * and registers the observer. `tearDown` stops the session so the singleton starts clean. The
 * session works on its own executors, so every step polls with `until` instead of asserting at
 * once.
 */
package com.privator.android_audiosession.session

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus
import com.privator.android_audiosession.router.OnRouterItemChangedObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowBluetoothHeadset

@RunWith(RobolectricTestRunner::class)
class AudioCallSessionTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * One instance is shared by every test, which is why `tearDown` must stop it and drop the
     * observer.
     */
    private val session = AudioCallSession.instance
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Only `onItemConnected` records, so this list holds routings and ignores connecting, updated
     * and failed reports.
     */
    private val routes = mutableListOf<AudioOutputDevice>()
    private val observer = object : OnRouterItemChangedObserver<AudioOutputDevice> {
        override fun onItemConnected(item: AudioOutputDevice) { routes += item }
        override fun onItemConnecting(item: AudioOutputDevice) {}
        override fun onItemUpdated(item: AudioOutputDevice) {}
        override fun onItemConnectionFailed(item: AudioOutputDevice, error: Throwable) {}
    }
    private val current get() = session.currentAudioOutputDevice
    /**
     * Built-in outputs have fixed identifiers such as "LOUDSPEAKER", and the Bluetooth device is
     * listed under its hardware address. The `!!` throws if the session has no registry, so this
     * is read only after `start`.
     */
    private val items get() = session.registry!!.items.map { it.identifier }

    @Before
    fun setUp() {
        // The shadow audio manager reports these two built-in outputs, which are the ones the
        // first test expects in the registry before anything is plugged in.
        shadowOf(audioManager).setOutputDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        // Registered before any `start`, so the very first routing to the earpiece is recorded.
        session.addObserver(observer)
    }

    @After
    fun tearDown() {
        session.stop()
        session.removeObserver(observer)
    }

    /** Lets the monitors', registry's and routers' executors and the main looper run until [condition] holds. */
    private fun until(condition: () -> Boolean) {
        // The condition is checked first, so a condition that already holds returns at once.
        // Otherwise each pass sleeps 5 ms so the background executors can progress, then runs what
        // they posted to the main looper. The assertion fails the test once 5 s have passed.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * The headset-plug broadcast carries its state as an int extra: 1 means plugged and 0 means
     * unplugged.
     */
    private fun plugHeadset(plugged: Boolean) = app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", if (plugged) 1 else 0))

    @Test
    fun sessionFindsTheOutputsOrdersThemAndRoutesToTheCurrentOne() {
        // `getDefaultAdapter` is deprecated, but it is still the adapter the shadows act on.
        @Suppress("DEPRECATION") val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // The shadow adapter hands this headset object to the session's profile-proxy request, so
        // the test can later read which device the session made active.
        val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        session.start(app)
        // The loudspeaker is listed ahead of the earpiece, and the earpiece is the first routing.
        until { items == listOf("LOUDSPEAKER", "EARPIECE") && routes.lastOrNull() is AudioOutputDevice.EARPIECE }

        plugHeadset(true)
        until { routes.last() is AudioOutputDevice.WIRED_HEADSET }
        // Routing to the wired headset leaves speakerphone off.
        assertFalse(audioManager.isSpeakerphoneOn)

        // A headset connects: the router makes it the active device, then the system reports its SCO audio up.
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Car kit")
        // The shadow headset must already list the device as connected when the connection
        // broadcast arrives.
        Shadow.extract<ShadowBluetoothHeadset>(headset).addConnectedDevice(device)
        app.sendBroadcast(Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED))
        // The router makes the device active before any SCO state is reported, so the test waits
        // for that before sending the SCO broadcast.
        until { headset.activeDevice == device }
        app.sendBroadcast(Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED))
        // The Bluetooth device counts as routed only once SCO audio is reported connected, and
        // both the observer and the session's current device must agree on it.
        until { routes.last() is AudioOutputDevice.BLUETOOTH && current is AudioOutputDevice.BLUETOOTH }

        // The earpiece is left out while the wired headset is plugged in.
        assertEquals(listOf("00:11:22:33:44:55", "WIRED_HEADSET", "LOUDSPEAKER"), items)
        // The routed device carries the name set on the shadow device and, after the SCO
        // broadcast, the playing-audio status.
        val routed = routes.last() as AudioOutputDevice.BLUETOOTH
        assertEquals("Car kit", routed.name)
        assertEquals(BluetoothConnectionStatus.PLAYING_AUDIO, routed.bluetoothConnectionStatus)
    }

    @Test
    fun choosingOrPluggingReroutesAndStoppingReleasesTheRouting() {
        session.start(app)
        until { routes.lastOrNull() is AudioOutputDevice.EARPIECE }

        // An explicit route request switches from the earpiece to the loudspeaker, which the audio
        // manager shows as speakerphone on.
        session.route(AudioOutputDevice.LOUDSPEAKER())
        until { routes.last() is AudioOutputDevice.LOUDSPEAKER && current is AudioOutputDevice.LOUDSPEAKER }
        assertTrue(audioManager.isSpeakerphoneOn)

        plugHeadset(true)
        // Plugging a headset overrides the chosen loudspeaker.
        until { routes.last() is AudioOutputDevice.WIRED_HEADSET && current is AudioOutputDevice.WIRED_HEADSET }
        assertFalse(audioManager.isSpeakerphoneOn)

        // Unplugged, the audio goes back to the output used before the headset.
        plugHeadset(false)
        // The wired headset also leaves the registry once it is unplugged.
        until { routes.last() is AudioOutputDevice.LOUDSPEAKER && "WIRED_HEADSET" !in items }
        assertTrue(audioManager.isSpeakerphoneOn)

        // Stopping clears the current device and unregisters both broadcast receivers.
        session.stop()
        assertNull(current)
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(Intent.ACTION_HEADSET_PLUG)))
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)))
        val heard = routes.size
        // The plug broadcast after `stop` must produce no new routing. The 50 ms sleep and looper
        // idle give any leftover work the chance to show up before the count is compared.
        plugHeadset(true)
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(heard, routes.size)
    }
}
