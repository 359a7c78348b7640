/*
 * Stand-in for the native side of org.webrtc.PeerConnectionFactory (see NativeEngine): a Robolectric shadow of its
 * native methods, so the real Java factory creates sources, tracks, streams and peer connections.
 */
package org.webrtc;

import android.content.Context;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PeerConnectionFactory.class)
public class ShadowPeerConnectionFactory {

    /**
     * These initialization and logging hooks do nothing in this stub, whereas WebRTC sets up its
     * native globals, field trials, tracer and log forwarding here.
     */
    @Implementation
    protected static void nativeInitializeAndroidGlobals() {}

    @Implementation
    protected static void nativeInitializeFieldTrials(String fieldTrials) {}

    @Implementation
    protected static void nativeInitializeInternalTracer() {}

    @Implementation
    protected static void nativeInjectLoggable(JNILogging logging, int severity) {}

    @Implementation
    protected static void nativeDeleteLoggable() {}

    @Implementation
    protected static PeerConnectionFactory nativeCreatePeerConnectionFactory(Context context, PeerConnectionFactory.Options options,
            long audioDeviceModule, long audioEncoderFactory, long audioDecoderFactory, long audioProcessing,
            VideoEncoderFactory encoderFactory, VideoDecoderFactory decoderFactory, long fecFactory, long networkControllerFactory,
            long networkStatePredictorFactory, long neteqFactory, long fieldTrials, long environment) {
        return ReflectionHelpers.callConstructor(PeerConnectionFactory.class, ClassParameter.from(long.class, NativeEngine.handle()));
    }

    @Implementation
    protected static long nativeCreatePeerConnection(long factory, PeerConnection.RTCConfiguration configuration,
            MediaConstraints constraints, long observer, SSLCertificateVerifier verifier) {
        PeerConnection.Observer callbacks = NativeEngine.observers.get(observer);
        if (callbacks == null) return 0;
        long handle = NativeEngine.handle();
        NativeEngine.peers.put(handle, new NativeEngine.Peer(callbacks));
        return handle;
    }

    @Implementation
    protected static long nativeCreateLocalMediaStream(long factory, String label) {
        long handle = NativeEngine.handle();
        NativeEngine.streams.put(handle, new NativeEngine.Stream(label));
        return handle;
    }

    @Implementation
    protected static long nativeCreateVideoSource(long factory, boolean screencast, boolean alignTimestamps) {
        return NativeEngine.handle();
    }

    @Implementation
    protected static long nativeCreateAudioSource(long factory, MediaConstraints constraints) {
        return NativeEngine.handle();
    }

    @Implementation
    protected static long nativeCreateVideoTrack(long factory, String id, long source) {
        return track(id, "video", source);
    }

    @Implementation
    protected static long nativeCreateAudioTrack(long factory, String id, long source) {
        // The audio source handle is dropped and 0 stored, unlike WebRTC, which builds the track
        // on the given source.
        return track(id, "audio", 0);
    }

    @Implementation
    protected static void nativeFreeFactory(long factory) {}

    private static long track(String id, String kind, long source) {
        long handle = NativeEngine.handle();
        NativeEngine.tracks.put(handle, new NativeEngine.Track(id, kind, source));
        return handle;
    }
}
