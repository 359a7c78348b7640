/*
 * Stand-in for the native video path of WebRTC (see NativeEngine): Robolectric shadows of the native methods that
 * carry a captured frame from a video source to the sinks of its tracks, with the buffers on the way. A source
 * takes each frame whole (no adaptation); NV21 frames are cropped and scaled into I420 by nearest pixel; byte buffers
 * are direct buffers of the JVM.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class ShadowVideoFrames {

    @Implements(NativeAndroidVideoTrackSource.class)
    public static class ShadowNativeAndroidVideoTrackSource {

        @Implementation
        protected static VideoProcessor.FrameAdaptationParameters nativeAdaptFrame(long source, int width, int height, int rotation, long timestampNs) {
            return new VideoProcessor.FrameAdaptationParameters(0, 0, width, height, width, height, timestampNs, false);
        }

        @Implementation
        protected static void nativeOnFrameCaptured(long source, int rotation, long timestampNs, VideoFrame.Buffer buffer) {
            VideoFrame frame = new VideoFrame(buffer, rotation, timestampNs);
            for (NativeEngine.Track track : NativeEngine.tracks.values()) {
                if (track.source != source || !track.enabled) continue;
                for (long sink : track.sinks) {
                    VideoSink target = NativeEngine.sinks.get(sink);
                    if (target != null) target.onFrame(frame);
                }
            }
        }
    }

    @Implements(VideoTrack.class)
    public static class ShadowVideoTrack {

        @Implementation
        protected static long nativeWrapSink(VideoSink sink) {
            long handle = NativeEngine.handle();
            NativeEngine.sinks.put(handle, sink);
            return handle;
        }

        @Implementation
        protected static void nativeAddSink(long track, long sink) {
            NativeEngine.tracks.get(track).sinks.add(sink);
        }

        @Implementation
        protected static void nativeRemoveSink(long track, long sink) {
            NativeEngine.Track found = NativeEngine.tracks.get(track);
            if (found != null) found.sinks.remove(sink);
        }

        @Implementation
        protected static void nativeFreeSink(long sink) {
            NativeEngine.sinks.remove(sink);
        }
    }

    @Implements(JniCommon.class)
    public static class ShadowJniCommon {

        @Implementation
        protected static ByteBuffer nativeAllocateByteBuffer(int size) {
            return ByteBuffer.allocateDirect(size);
        }

        @Implementation
        protected static void nativeFreeByteBuffer(ByteBuffer buffer) {}
    }

    @Implements(NV21Buffer.class)
    public static class ShadowNV21Buffer {

        /** The crop of the NV21 picture [src], scaled by nearest pixel into the three I420 planes. */
        @Implementation
        protected static void nativeCropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight,
                byte[] src, int srcWidth, int srcHeight, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU,
                ByteBuffer dstV, int dstStrideV) {
            for (int y = 0; y < scaleHeight; y++)
                for (int x = 0; x < scaleWidth; x++)
                    dstY.put(y * dstStrideY + x, src[(cropY + y * cropHeight / scaleHeight) * srcWidth + cropX + x * cropWidth / scaleWidth]);
            int chromaStride = (srcWidth + 1) / 2 * 2;
            for (int y = 0; y < (scaleHeight + 1) / 2; y++)
                for (int x = 0; x < (scaleWidth + 1) / 2; x++) {
                    int sx = (cropX + 2 * x * cropWidth / scaleWidth) / 2;
                    int sy = (cropY + 2 * y * cropHeight / scaleHeight) / 2;
                    int vu = srcWidth * srcHeight + sy * chromaStride + sx * 2;
                    dstV.put(y * dstStrideV + x, src[vu]);
                    dstU.put(y * dstStrideU + x, src[vu + 1]);
                }
        }
    }
}
