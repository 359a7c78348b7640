/*
 * Turns proximity sensor readings into debounced near or far reports. Each reading updates isNear
 * and restarts one delayed Runnable on the main looper. A value therefore reaches the listener
 * only after debounceMillis with no newer reading, and only when it differs from the last one
 * reported. The listener is registered at construction and removed in destroy, which the lifecycle
 * binding calls when the activity is destroyed.
 */
package com.privator.android_common.proximity_listener

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.privator.android_common.LifecycleEvents
import com.privator.android_common.LifecyleBinder

/**
 * Listens to the proximity sensor while the activity lives and tells the listener when the device turns
 * near or far, once the reading has held for [debounceMillis]. A device without the sensor never reports.
 */
internal class ProximityReceiver(
    activity: AppCompatActivity,
    private val listener: ProximitySensorListener,
    override val debounceMillis: Long
) : ProximitySensor, SensorEventListener {

    private val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The last value given to the listener; because it starts false, a first far reading is never
     * reported.
     */
    private var reported = false
    private val report = Runnable {
        if (isNear != reported) {
            reported = isNear
            listener.onProximitySensorChanged(isNear)
        }
    }

    override var isNear: Boolean = false
        private set

    init {
        sensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
        LifecyleBinder.bind(activity, object : LifecycleEvents {
            override fun create() {}
            override fun start() {}
            override fun resume() {}
            override fun pause() {}
            override fun stop() {}
            override fun destroy() = this@ProximityReceiver.destroy()
        })
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Near means a distance below the sensor's maximum range; with no sensor the event is
        // ignored and nothing is scheduled.
        isNear = event.values[0] < (sensor?.maximumRange ?: return)
        handler.removeCallbacks(report)
        handler.postDelayed(report, debounceMillis)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun destroy() {
        sensorManager.unregisterListener(this)
        handler.removeCallbacks(report)
    }
}
