package com.privator.android_sdk.utils

import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.ViewConfiguration
import java.lang.ref.WeakReference

/**
 * KeyTapDetector allows detection of multiple taps on a key event.
 * To use it just call it from the onKeyDown method:
 *
 *   `keyTapDetector.handleKeyDown(keyCode, event)`
 *
 *   When done remember to free the detector:
 *
 *   keyTapDetector.reset()
 */
class KeyTapDetector(listener: KeyEventListener) {

    // Keep a weak reference in order to avoid holding hard references in memory or getting memory leaks
    private val listenerRef = WeakReference(listener)

    // The double tap threshold time
    private val doubleTapTimeout: Long = ViewConfiguration.getDoubleTapTimeout().toLong()

    // Pending tap timers and tap counts, by key code
    private var eventsMap: HashMap<Int, Pair<CountDownTimer, Int>> = HashMap()

    /**
     * Fires once, doubleTapTimeout after the first tap of a sequence; the ticks do nothing.
     */
    private fun createTapTimer(keyCode: Int, event: KeyEvent) = object : CountDownTimer(doubleTapTimeout, doubleTapTimeout / 2) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            // The entry may already be gone if reset() ran; then nothing is reported.
            eventsMap.keys.firstOrNull { it == keyCode }?.let { key ->
                eventsMap[key]?.let {
                    // One tap goes to onKeyTap, two to onKeyDown2, three or more to onKeyMultiple
                    // with the count.
                    when (eventsMap[key]?.second) {
                        1 -> listenerRef.get()?.onKeyTap(keyCode, event)
                        2 -> listenerRef.get()?.onKeyDown2(keyCode, event)
                        else -> listenerRef.get()?.onKeyMultiple(keyCode, event, eventsMap[key]?.second!!)
                    }
                    // Removing the entry lets the next press start a new sequence with a new
                    // timer.
                    eventsMap.remove(key)
                }
            }
        }
    }

    /**
     * Handles the key down, just add it to the setup
     * @param keyCode the code associated with the event
     * @param event the event that occurred
     */
    fun handleKeyDown(keyCode: Int, event: KeyEvent?) {
        // Only ACTION_DOWN counts as a tap; a null event is ignored.
        if (event?.action == KeyEvent.ACTION_DOWN) {
            // If not yet tracked, start a timer that reports the taps when it finishes
            if (!eventsMap.containsKey(keyCode)) {
                // The listener always receives this first press's event, not the later ones.
                val timer = createTapTimer(keyCode, event)
                timer.start()
                eventsMap[keyCode] = Pair(timer, 1)
                return
            }
            // Update the number of events
            val timer = eventsMap[keyCode]!!.first
            // The existing timer is kept, so later taps do not extend the window.
            eventsMap[keyCode] = Pair(timer, (eventsMap[keyCode]!!.second + 1))
        }
    }

    /**
     * Call this method to free the detector
     */
    fun reset() {
        // Cancel all pending timers
        eventsMap.values.forEach { it.first.cancel() }
        eventsMap.clear()
        // After this the detector never reports again, even if reused.
        listenerRef.clear()
    }
}
