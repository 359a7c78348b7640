/*
 * Tests `BaseObserverCollection` used as the invocation handler of a dynamic proxy. `Listeners`
 * merges the collection's own operations with the listener interface, so a listener call made on
 * the proxy reaches the registered observers. The same checks run with and without a background
 * executor. `settle` uses a `contains` callback as a barrier before idling the main looper, so
 * every earlier call has been delivered before the recorders are read.
 */
package com.privator.android_common.observer

import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.proximity_listener.ProximitySensorListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ObserverCollectionTest {

    /**
     * One interface covers both roles, so the proxy answers add, remove, contains, forEach and
     * clear, as well as the listener method.
     */
    interface Listeners : ObserverCollection<ProximitySensorListener>, ProximitySensorListener

    private class Recorder : ProximitySensorListener {
        val calls = mutableListOf<Boolean>()
        override fun onProximitySensorChanged(isNear: Boolean) { calls += isNear }
    }

    /**
     * Both variants post through a weak handler on the main looper, and one of them also takes a
     * single-thread executor.
     */
    private fun collection(withExecutor: Boolean): Listeners {
        val handler = WeakHandler(Looper.getMainLooper())
        val collection = if (withExecutor) BaseObserverCollection<ProximitySensorListener>(handler, Executors.newSingleThreadExecutor())
        else BaseObserverCollection<ProximitySensorListener>(handler)
        return Proxy.newProxyInstance(Listeners::class.java.classLoader, arrayOf(Listeners::class.java), collection) as Listeners
    }

    /** Waits until every earlier call has been taken, then runs what they posted on the main looper. */
    private fun Listeners.settle(observer: ProximitySensorListener): Boolean {
        val latch = CountDownLatch(1)
        var found = false
        contains(observer) { found = it; latch.countDown() }
        latch.await(5, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        return found
    }

    @Test
    fun callsReachEveryRegisteredObserverAndNotARemovedOne() {
        for (withExecutor in listOf(true, false)) {
            val listeners = collection(withExecutor)
            val first = Recorder()
            val second = Recorder()
            listeners.add(first)
            listeners.add(second)
            // The call made before `remove` still reaches the second observer, but the later call
            // does not.
            listeners.onProximitySensorChanged(true)
            listeners.remove(second)
            listeners.onProximitySensorChanged(false)
            assertEquals(false, listeners.settle(second))
            assertEquals(listOf(true, false), first.calls)
            assertEquals(listOf(true), second.calls)

            val seen = mutableListOf<ProximitySensorListener>()
            // `forEach` sees only the first observer, since the second was removed.
            listeners.forEach { seen += it }
            listeners.clear()
            // After `clear`, a call reaches no one, so the first observer's record is unchanged.
            listeners.onProximitySensorChanged(true)
            assertEquals(false, listeners.settle(first))
            assertEquals(listOf<ProximitySensorListener>(first), seen)
            assertEquals(listOf(true, false), first.calls)
        }
    }
}
