/*
 * Stand-in for WebRTC's native engine (libjingle_peerconnection_so, an Android library that cannot load on the
 * JVM): the state behind the native handles that the Shadow* classes beside it hand to the real org.webrtc Java
 * classes. No media flows between peers (a captured frame reaches the sinks of its source's tracks, see
 * ShadowVideoFrames); factories, sources, tracks, streams and peer connections exist as objects, offers and
 * answers are written from the streams and constraints, ICE yields one host candidate, and a peer connection
 * reports itself connected once both descriptions are set. Registered for Robolectric (robolectric.properties:
 * instrumentedPackages=org.webrtc and shadows=...).
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NativeEngine {
    /** Callbacks run here, as the engine's signaling thread runs them. */
    static final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });

    static final class Track {
        final String id;
        final String kind;
        /** The video source whose frames the track's sinks get (0 for none). */
        final long source;
        final List<Long> sinks = new CopyOnWriteArrayList<>();
        volatile boolean enabled = true;

        Track(String id, String kind, long source) {
            this.id = id;
            this.kind = kind;
            this.source = source;
        }
    }

    static final class Stream {
        final String label;
        final List<Long> tracks = new CopyOnWriteArrayList<>();

        Stream(String label) {
            this.label = label;
        }
    }

    static final class Peer {
        final PeerConnection.Observer observer;
        final List<Long> localStreams = new CopyOnWriteArrayList<>();
        volatile SessionDescription local;
        volatile SessionDescription remote;
        volatile boolean connected;
        volatile boolean closed;

        Peer(PeerConnection.Observer observer) {
            this.observer = observer;
        }
    }

    private static final AtomicLong handles = new AtomicLong(0x1000);
    static final Map<Long, Track> tracks = new ConcurrentHashMap<>();
    static final Map<Long, Stream> streams = new ConcurrentHashMap<>();
    static final Map<Long, PeerConnection.Observer> observers = new ConcurrentHashMap<>();
    static final Map<Long, Peer> peers = new ConcurrentHashMap<>();
    static final Map<Long, VideoSink> sinks = new ConcurrentHashMap<>();

    private NativeEngine() {}

    static long handle() {
        return handles.incrementAndGet();
    }

    /** An offer (or, with [answering], an answer) for the peer's local streams and the media it asks to receive. */
    static String description(Peer peer, MediaConstraints constraints, boolean answering) {
        boolean sendAudio = false, sendVideo = false;
        List<String> ssrcLines = new ArrayList<>();
        for (long handle : peer.localStreams) {
            Stream stream = streams.get(handle);
            if (stream == null) continue;
            for (long trackHandle : stream.tracks) {
                Track track = tracks.get(trackHandle);
                if (track == null) continue;
                if ("audio".equals(track.kind)) sendAudio = true; else sendVideo = true;
                long ssrc = 1000 + trackHandle;
                ssrcLines.add(track.kind + " a=ssrc:" + ssrc + " msid:" + stream.label + " " + track.id);
            }
        }
        String remote = peer.remote == null ? "" : peer.remote.description;
        boolean receiveAudio = answering ? remote.contains("m=audio") : wants(constraints, "OfferToReceiveAudio");
        boolean receiveVideo = answering ? remote.contains("m=video") : wants(constraints, "OfferToReceiveVideo");
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(handle()).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        sdp.append("a=msid-semantic: WMS\r\n");
        section(sdp, "audio", "111 opus/48000/2", sendAudio, receiveAudio, ssrcLines);
        section(sdp, "video", "96 VP8/90000", sendVideo, receiveVideo, ssrcLines);
        return sdp.toString();
    }

    private static void section(StringBuilder sdp, String kind, String codec, boolean send, boolean receive, List<String> ssrcLines) {
        if (!send && !receive) return;
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(codec, 0, codec.indexOf(' ')).append("\r\n")
            .append("c=IN IP4 0.0.0.0\r\na=mid:").append(kind).append("\r\na=ice-ufrag:loc").append(kind)
            .append("\r\na=ice-pwd:localpasswordlocalpassword\r\na=setup:actpass\r\na=rtcp-mux\r\na=rtpmap:").append(codec).append("\r\n")
            .append(send && receive ? "a=sendrecv" : send ? "a=sendonly" : "a=recvonly").append("\r\n");
        for (String line : ssrcLines) if (line.startsWith(kind + " ")) sdp.append(line.substring(kind.length() + 1)).append("\r\n");
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        if (constraints == null) return false;
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory)
            if (pair.getKey().equals(key)) return Boolean.parseBoolean(pair.getValue());
        return false;
    }

    /** The remote streams a description sends: stream label to "kind trackId" entries, from its ssrc msid lines. */
    static Map<String, List<String[]>> remoteStreams(String sdp) {
        Map<String, List<String[]>> result = new java.util.LinkedHashMap<>();
        String kind = "";
        Matcher msid = Pattern.compile("^a=ssrc:\\d+ msid:(\\S+) (\\S+)").matcher("");
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) kind = line.substring(2, line.indexOf(' '));
            else if (msid.reset(line).find())
                result.computeIfAbsent(msid.group(1), k -> new ArrayList<>()).add(new String[] {kind, msid.group(2)});
        }
        return result;
    }
}
