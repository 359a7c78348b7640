/*
 * Checks that a frame requested from the camera capturer's frame provider is the next frame
 * dispatched to it, and that it comes back unchanged as a YuvFrame. The request is registered
 * first. Then a hand-built NV21 frame goes through the provider's dispatcher, and the test waits
 * for the listener.
 */
package app.video.snapshot

import android.graphics.ImageFormat
import app.capture.frame.CapturerFrameProvider
import app.room.MediaRooms
import app.room.MediaRooms.await
import com.privator.core_av.capturer.CameraCapturer
import com.privator.core_av.capturer.capturer
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.VideoFrame
import com.privator.core_av.capturer.video.YuvFrame
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoSnapshotSinkTest {

    @Test
    fun aCapturedFrameComesBackAsTheNv21PictureTheCapturerSent() {
        MediaRooms.core()
        val camera = capturer<CameraCapturer>(MediaRooms.activity()) { video = camera(); audio = default() }.apply { start() }
        // The cast gives access to the provider's dispatcher, which is used to inject the frame.
        val provider = camera.video!!.frameProvider as CapturerFrameProvider<*>
        var captured: YuvFrame? = null
        provider.captureFrame(object : CaptureFrameListener {
            override fun onSuccess(image: VideoFrame) { captured = image as YuvFrame }

            override fun onError(reason: String) = fail(reason)
        })
        await { true }
        // the camera's next frame: a 32x16 picture, its luma then its chroma
        val picture = ByteArray(32 * 16 * 3 / 2) { (it * 7).toByte() }
        provider.dispatcher!!.dispatch(YuvFrame(picture, ImageFormat.NV21, 32, 16))
        await { captured != null }
        assertEquals(listOf(32, 16), listOf(captured!!.frameWidth, captured!!.frameHeight))
        assertArrayEquals(picture, captured!!.byteArray)
        camera.destroy()
    }
}
