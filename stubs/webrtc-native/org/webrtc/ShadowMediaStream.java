/*
 * Stand-in for the native side of org.webrtc.MediaStream and MediaStreamTrack (see NativeEngine): Robolectric
 * shadows of their native methods, so streams hold their tracks and tracks keep their id, kind and enabled flag.
 */
package org.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStream.class)
public class ShadowMediaStream {

    @Implementation
    protected static boolean nativeAddAudioTrackToNativeStream(long stream, long track) {
        return add(stream, track);
    }

    @Implementation
    protected static boolean nativeAddVideoTrackToNativeStream(long stream, long track) {
        return add(stream, track);
    }

    @Implementation
    protected static boolean nativeRemoveAudioTrack(long stream, long track) {
        return remove(stream, track);
    }

    @Implementation
    protected static boolean nativeRemoveVideoTrack(long stream, long track) {
        return remove(stream, track);
    }

    @Implementation
    protected static String nativeGetId(long stream) {
        NativeEngine.Stream found = NativeEngine.streams.get(stream);
        return found == null ? null : found.label;
    }

    private static boolean add(long stream, long track) {
        NativeEngine.Stream found = NativeEngine.streams.get(stream);
        return found != null && NativeEngine.tracks.containsKey(track) && found.tracks.add(track);
    }

    private static boolean remove(long stream, long track) {
        NativeEngine.Stream found = NativeEngine.streams.get(stream);
        return found != null && found.tracks.remove(track);
    }

    @Implements(MediaStreamTrack.class)
    public static class ShadowMediaStreamTrack {

        @Implementation
        protected static String nativeGetId(long track) {
            return NativeEngine.tracks.get(track).id;
        }

        @Implementation
        protected static String nativeGetKind(long track) {
            return NativeEngine.tracks.get(track).kind;
        }

        @Implementation
        protected static boolean nativeGetEnabled(long track) {
            return NativeEngine.tracks.get(track).enabled;
        }

        @Implementation
        protected static boolean nativeSetEnabled(long track, boolean enabled) {
            NativeEngine.tracks.get(track).enabled = enabled;
            return true;
        }

        @Implementation
        protected static MediaStreamTrack.State nativeGetState(long track) {
            // Always reports LIVE in this stub, whereas WebRTC reports ENDED once a track has
            // ended.
            return MediaStreamTrack.State.LIVE;
        }
    }
}
