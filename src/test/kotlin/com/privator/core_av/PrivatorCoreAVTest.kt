/*
 * Checks that PrivatorCoreAV.init registers the engine it returns as the singleton, that its peer
 * connection factory builds a local stream holding an audio track, and that release shuts down the
 * engine's executor.
 */
package com.privator.core_av

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrivatorCoreAVTest {

    @Test
    fun initBuildsTheEngineAndReleaseStopsItsWorker() {
        val core = PrivatorCoreAV.init(PrivatorCoreAV.Builder(RuntimeEnvironment.getApplication())) as PrivatorCoreAV
        assertSame(core, PrivatorCoreAV.getInstance())
        val stream = core.peerConnectionFactory.createLocalMediaStream("local")
        assertTrue(stream.addTrack(core.peerConnectionFactory.createAudioTrack("a", core.peerConnectionFactory.createAudioSource(null))))
        assertEquals("local", stream.id)
        core.release()
        assertTrue(core.executor.isShutdown)
        PrivatorCoreAV.setInstance(null) // later tests in this sandbox build a fresh engine
    }
}
