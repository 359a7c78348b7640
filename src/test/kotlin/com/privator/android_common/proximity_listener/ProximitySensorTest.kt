/*
 * Robolectric test of `ProximitySensor.bind` on an activity. It feeds readings through a shadow
 * proximity sensor and checks which ones reach the activity as near or far reports. A reading is
 * reported only after it has held for 500 ms, and a change that reverses sooner is dropped.
 * Destroying the activity must unregister the sensor listener.
 */
package com.privator.android_common.proximity_listener

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProximitySensorTest {

    class CallActivity : AppCompatActivity(), ProximitySensorListener {
        val reports = mutableListOf<Boolean>()
        override fun onCreate(savedInstanceState: Bundle?) {
            // An AppCompat theme must be set before `super.onCreate`, or the AppCompat activity
            // fails to start.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat)
            super.onCreate(savedInstanceState)
        }
        override fun onProximitySensorChanged(isNear: Boolean) { reports += isNear }
    }

    @Test
    fun boundActivityHearsNearAndFarAfterTheDebounce() {
        val controller = Robolectric.buildActivity(CallActivity::class.java).setup()
        val activity = controller.get()
        val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        // With a maximum range of 5, a reading of 0 is reported as near and a reading of 5 as far.
        shadowOf(sensor).setMaximumRange(5f)
        shadowOf(sensorManager).addSensor(sensor)
        val proximity = ProximitySensor.bind(activity)
        val looper = shadowOf(Looper.getMainLooper())
        fun send(distance: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(distance)).build())

        send(0f)
        // At 499 ms nothing is reported yet, and one more millisecond reaches the 500 ms debounce.
        looper.idleFor(Duration.ofMillis(499))
        assertEquals(emptyList<Boolean>(), activity.reports)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(listOf(true), activity.reports)

        // A reading that does not hold for the debounce time is not reported.
        send(5f)
        send(0f)
        looper.idleFor(Duration.ofSeconds(1))
        send(5f)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(true, false), activity.reports)
        assertFalse(proximity.isNear)

        controller.destroy()
        // After destroy, the bound receiver is no longer registered with the sensor manager.
        assertFalse(shadowOf(sensorManager).hasListener(proximity as ProximityReceiver))
    }
}
