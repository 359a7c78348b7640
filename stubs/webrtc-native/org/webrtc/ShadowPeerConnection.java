/*
 * Stand-in for the native side of org.webrtc.PeerConnection (see NativeEngine): a Robolectric shadow of its native
 * methods. Offers and answers are written from the attached streams, descriptions are kept, remote streams named in
 * a remote description are announced with onAddStream, and the connection reports CONNECTED once both sides are set.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(PeerConnection.class)
public class ShadowPeerConnection {
    @RealObject private PeerConnection real;

    private NativeEngine.Peer peer() {
        long handle = ReflectionHelpers.getField(real, "nativePeerConnection");
        return NativeEngine.peers.get(handle);
    }

    @Implementation
    protected static long nativeCreatePeerConnectionObserver(PeerConnection.Observer observer) {
        long handle = NativeEngine.handle();
        NativeEngine.observers.put(handle, observer);
        return handle;
    }

    @Implementation
    protected static void nativeFreeOwnedPeerConnection(long handle) {
        NativeEngine.peers.remove(handle);
    }

    @Implementation
    protected SessionDescription nativeGetLocalDescription() {
        return peer().local;
    }

    @Implementation
    protected SessionDescription nativeGetRemoteDescription() {
        return peer().remote;
    }

    @Implementation
    protected void nativeCreateOffer(SdpObserver observer, MediaConstraints constraints) {
        NativeEngine.Peer peer = peer();
        NativeEngine.signaling.execute(() -> observer.onCreateSuccess(
            new SessionDescription(SessionDescription.Type.OFFER, NativeEngine.description(peer, constraints, false))));
    }

    @Implementation
    protected void nativeCreateAnswer(SdpObserver observer, MediaConstraints constraints) {
        NativeEngine.Peer peer = peer();
        NativeEngine.signaling.execute(() -> {
            if (peer.remote == null) observer.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
            else observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, NativeEngine.description(peer, constraints, true)));
        });
    }

    @Implementation
    protected void nativeSetLocalDescription(SdpObserver observer, SessionDescription description) {
        NativeEngine.Peer peer = peer();
        NativeEngine.signaling.execute(() -> {
            peer.local = description;
            observer.onSetSuccess();
            peer.observer.onIceGatheringChange(PeerConnection.IceGatheringState.GATHERING);
            String mid = description.description.contains("a=mid:audio") ? "audio" : "video";
            // Every local description yields this one fixed loopback host candidate, while WebRTC
            // gathers candidates from the device's network interfaces.
            peer.observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host generation 0"));
            peer.observer.onIceGatheringChange(PeerConnection.IceGatheringState.COMPLETE);
            connectWhenReady(peer);
        });
    }

    @Implementation
    protected void nativeSetRemoteDescription(SdpObserver observer, SessionDescription description) {
        NativeEngine.Peer peer = peer();
        NativeEngine.signaling.execute(() -> {
            peer.remote = description;
            observer.onSetSuccess();
            for (Map.Entry<String, List<String[]>> remote : NativeEngine.remoteStreams(description.description).entrySet()) {
                long streamHandle = NativeEngine.handle();
                NativeEngine.streams.put(streamHandle, new NativeEngine.Stream(remote.getKey()));
                MediaStream stream = new MediaStream(streamHandle);
                for (String[] track : remote.getValue()) {
                    long trackHandle = NativeEngine.handle();
                    NativeEngine.tracks.put(trackHandle, new NativeEngine.Track(track[1], track[0], 0));
                    if ("audio".equals(track[0])) stream.addTrack(new AudioTrack(trackHandle));
                    else stream.addTrack(new VideoTrack(trackHandle));
                }
                peer.observer.onAddStream(stream);
            }
            connectWhenReady(peer);
        });
    }

    private static void connectWhenReady(NativeEngine.Peer peer) {
        if (peer.connected || peer.closed || peer.local == null || peer.remote == null) return;
        peer.connected = true;
        peer.observer.onSignalingChange(PeerConnection.SignalingState.STABLE);
        peer.observer.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED);
        peer.observer.onConnectionChange(PeerConnection.PeerConnectionState.CONNECTED);
    }

    @Implementation
    protected boolean nativeAddIceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        // Accepts any candidate once a remote description is set and ignores its content, whereas
        // WebRTC parses the candidate and rejects malformed ones.
        return peer().remote != null;
    }

    @Implementation
    protected boolean nativeAddLocalStream(long stream) {
        return NativeEngine.streams.containsKey(stream) && peer().localStreams.add(stream);
    }

    @Implementation
    protected void nativeRemoveLocalStream(long stream) {
        peer().localStreams.remove(stream);
    }

    @Implementation
    protected boolean nativeOldGetStats(StatsObserver observer, long track) {
        // Reports an empty stats array, unlike WebRTC, which fills the reports with statistics of
        // the connection.
        NativeEngine.signaling.execute(() -> observer.onComplete(new StatsReport[0]));
        return true;
    }

    /**
     * Senders, receivers and transceivers always come back as empty lists in this stub, whereas
     * WebRTC lists those of the connection's media.
     */
    @Implementation
    protected List<RtpSender> nativeGetSenders() {
        return new ArrayList<>();
    }

    @Implementation
    protected List<RtpReceiver> nativeGetReceivers() {
        return new ArrayList<>();
    }

    @Implementation
    protected List<RtpTransceiver> nativeGetTransceivers() {
        return new ArrayList<>();
    }

    @Implementation
    protected void nativeClose() {
        NativeEngine.Peer peer = peer();
        if (peer != null) peer.closed = true;
    }
}
