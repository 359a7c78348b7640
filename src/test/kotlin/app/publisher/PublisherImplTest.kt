/*
 * Tests publishing a camera stream in rooms joined through the MediaRooms test host. publishIn
 * starts a capturer, publishes a publisher for user ann and waits until the publisher is PUBLISHED
 * and the host lists a stream for the room. One test follows the stream's attributes, offer, mute
 * flags and unpublish through to the host. The other checks the order of recording and
 * broadcasting callbacks and the host's bookkeeping of both.
 */
package app.publisher

import app.room.MediaRooms
import app.room.MediaRooms.await
import com.privator.core_av.capturer.CameraCapturer
import com.privator.core_av.capturer.capturer
import com.privator.core_av.publisher.BroadcastingException
import com.privator.core_av.publisher.BroadcastingListener
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.publisher.RecordingException
import com.privator.core_av.publisher.RecordingListener
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PublisherImplTest {

    private fun publishIn(room: Room, roomId: String): Publisher {
        val camera = capturer<CameraCapturer>(MediaRooms.activity()) { video = camera(); audio = default() }
        camera.start()
        val publisher = room.create(RoomUser(userAlias = "ann")).setCapturer(camera)
        room.publish(publisher)
        // roomId must be the id of the joined room: the host lookup uses it, and !! fails if the
        // host has no room by that id.
        await { publisher.state == PublisherState.PUBLISHED && MediaRooms.host.room(roomId)!!.streams.isNotEmpty() }
        return publisher
    }

    @Test
    fun publishTheCameraMuteAndUnpublish() {
        val room = MediaRooms.join("publish", MediaRooms.events())
        val publisher = publishIn(room, "publish")
        val hosted = MediaRooms.host.room("publish")!!.streams.getValue(publisher.stream.streamId)
        // Only userAlias is compared, so any other attributes the host stores don't matter.
        assertEquals(mapOf("userAlias" to "ann"), (hosted["attributes"] as Map<*, *>).filterKeys { it == "userAlias" })
        await { "signaling_message ${publisher.stream.streamId} offer" in MediaRooms.host.signalling }

        publisher.disableAudio(true)
        publisher.disableVideo(true)
        assertTrue(publisher.stream.isAudioMuted && publisher.stream.isVideoMuted)
        // The local flags change as soon as disableAudio and disableVideo return. The host's flags
        // are polled on the map fetched earlier, so the host must update that entry in place.
        await { hosted["audioMuted"] == true && hosted["videoMuted"] == true }
        publisher.disableAudio(false)
        assertFalse(publisher.stream.isAudioMuted)

        room.unpublish(publisher)
        // unpublish disposes the publisher before it returns; the host's removal of the stream is
        // awaited afterwards.
        assertEquals(PublisherState.DISPOSED, publisher.state)
        await { MediaRooms.host.room("publish")!!.streams.isEmpty() }
        room.leave()
    }

    @Test
    fun recordAndBroadcastOnARoutedRoom() {
        val room = MediaRooms.join("record", MediaRooms.events())
        val publisher = publishIn(room, "record")
        val hosted = MediaRooms.host.room("record")!!
        val results = MediaRooms.events()
        // Both listeners write to one list, so the final assertion checks the order of recording
        // and broadcast callbacks together.
        val recording = object : RecordingListener {
            override fun onSuccess(recordId: String?, isRecording: Boolean) { results.add("recording $isRecording") }
            override fun onError(recordId: String?, isRecording: Boolean, reason: RecordingException) { results.add("error ${reason.message}") }
        }
        val broadcast = object : BroadcastingListener {
            override fun onSuccess(broadcastId: String?, isBroadcasting: Boolean) { results.add("broadcast $isBroadcasting") }
            override fun onError(broadcastId: String?, isBroadcasting: Boolean, reason: BroadcastingException) { results.add("error ${reason.message}") }
        }
        publisher.startRecording(recording)
        await { results.size == 1 }
        assertEquals(listOf(publisher.stream.streamId), hosted.recordings.values.toList())
        publisher.stopRecording(recording)
        publisher.startBroadcast(broadcast)
        // Three results are expected here: recording true, then recording false after the stop,
        // then broadcast true.
        await { results.size == 3 }
        assertEquals(listOf(publisher.stream.streamId), hosted.broadcasts.values.toList())
        publisher.stopBroadcast(broadcast)
        await { results.size == 4 }
        assertEquals(listOf("recording true", "recording false", "broadcast true", "broadcast false"), results)
        assertTrue(hosted.recordings.isEmpty() && hosted.broadcasts.isEmpty())
        room.leave()
    }
}
