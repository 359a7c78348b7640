package app.publisher

import app.room.MediaRooms
import app.room.MediaRooms.await
import com.privator.core_av.capturer.CameraCapturer
import com.privator.core_av.capturer.capturer
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.room.RoomUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PublisherImplTest {

    @Test
    fun publishTheCameraMuteAndUnpublish() {
        val room = MediaRooms.join("publish", MediaRooms.events())
        val camera = capturer<CameraCapturer>(MediaRooms.activity()) { video = camera(); audio = default() }
        camera.start()
        val publisher = room.create(RoomUser(userAlias = "ann")).setCapturer(camera)
        room.publish(publisher)
        await { publisher.state == PublisherState.PUBLISHED && MediaRooms.host.room("publish")!!.streams.isNotEmpty() }
        val hosted = MediaRooms.host.room("publish")!!.streams.getValue(publisher.stream.streamId)
        assertEquals(mapOf("userAlias" to "ann"), (hosted["attributes"] as Map<*, *>).filterKeys { it == "userAlias" })
        await { "signaling_message ${publisher.stream.streamId} offer" in MediaRooms.host.signalling }

        publisher.disableAudio(true)
        publisher.disableVideo(true)
        assertTrue(publisher.stream.isAudioMuted && publisher.stream.isVideoMuted)
        await { hosted["audioMuted"] == true && hosted["videoMuted"] == true }
        publisher.disableAudio(false)
        assertFalse(publisher.stream.isAudioMuted)

        room.unpublish(publisher)
        assertEquals(PublisherState.DISPOSED, publisher.state)
        await { MediaRooms.host.room("publish")!!.streams.isEmpty() }
        room.leave()
    }
}
