/*
 * Follows a remote stream from publish to removal with two clients in room watch, joined under
 * different host names so each has its own socket connection. Ann publishes her camera. Once Bob's
 * observer records onRemotePublisherJoined, Bob subscribes to his only stream and shows it in a
 * VideoStreamView whose status calls are recorded. The test waits for rendering, matches the video
 * track ids to the publisher's stream id, then unpublishes and expects Bob's stream list to empty.
 */
package app.subscriber

import app.room.MediaRooms
import app.room.MediaRooms.await
import com.privator.core_av.OnStreamListener
import com.privator.core_av.Stream
import com.privator.core_av.capturer.CameraCapturer
import com.privator.core_av.capturer.capturer
import com.privator.core_av.room.RoomUser
import com.privator.core_av.subscriber.SubscriberState
import com.privator.core_av.view.OnViewStatusObserver
import com.privator.core_av.view.StreamView
import com.privator.core_av.view.VideoStreamView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamSubscriberTest {

    @Test
    fun subscribeToARemoteStreamRenderItAndSeeItLeave() {
        val ann = MediaRooms.join("watch", MediaRooms.events())
        val events = MediaRooms.events()
        val bob = MediaRooms.join("watch", events, hostName = "localhost")
        val activity = MediaRooms.activity()
        val publisher = ann.create(RoomUser(userAlias = "ann"))
            .setCapturer(capturer<CameraCapturer>(activity) { video = camera(); audio = default() }.apply { start() })
        ann.publish(publisher)
        await { "onRemotePublisherJoined" in events }

        val view = VideoStreamView(activity)
        val viewEvents = MediaRooms.events()
        view.addViewStatusObserver(MediaRooms.recorder(viewEvents, OnViewStatusObserver::class.java))
        // single() throws unless Bob sees exactly one stream.
        val subscriber = bob.create(bob.streams.single()).setView(view, object : OnStreamListener {
            override fun onReadyToPlay(streamView: StreamView, stream: Stream) = streamView.play(stream)
        })
        bob.subscribe(subscriber)
        await { "onRenderingStarted" in viewEvents }
        assertEquals(SubscriberState.SUBSCRIBED, subscriber.state)
        // Track ids are compared up to their first underscore, so an id such as S1_v counts as
        // stream S1.
        assertEquals(listOf(publisher.stream.streamId), subscriber.stream.mediaStream!!.videoTracks.map { it.id().substringBefore('_') })

        ann.unpublish(publisher)
        await { "onLocalSubscriberRemoved" in events }
        assertEquals(emptyList<Stream>(), bob.streams)
        ann.leave()
        bob.leave()
    }
}
