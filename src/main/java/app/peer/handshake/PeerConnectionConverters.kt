/*
 * Converts between the app's signaling models and WebRTC types, and builds the media constraints
 * used to create offers and answers. Outgoing candidates get an "a=" prefix on their SDP line, and
 * a null candidate is sent as an "end" marker. Incoming blank candidates and end markers become
 * null instead.
 */
package app.peer.handshake

import com.privator.core_av.networking.internal.models.Candidate
import com.privator.core_av.networking.internal.models.IceServer
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection

// Provides functions for various model converting.

fun toCandidate(iceCandidate: IceCandidate?): Candidate {
    return if (iceCandidate != null)
        // The "a=" prefix is added only here; toIceCandidate passes the string through as it is.
        Candidate(iceCandidate.sdpMLineIndex, iceCandidate.sdpMid, "a=${iceCandidate.sdp}")
    else
        Candidate(0, "end", "end")
}

fun toIceServers(list: List<IceServer>?): List<PeerConnection.IceServer> {
    return list?.map { toPeerIceServer(it) } ?: emptyList()
}

fun toIceCandidate(candidate: Candidate?): IceCandidate? {
    if (candidate == null) return null

    // check if is empty or blank
    if (candidate.candidate.isNullOrBlank()) return null

    // check if it is the end-of-candidates marker
    if (candidate.candidate == "end" || candidate.candidate == "a=end") return null

    return IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate)
}

fun createMediaConstraints(offerToReceiveAudio: Boolean?, offerToReceiveVideo: Boolean?): MediaConstraints {
    val mediaConstraints = MediaConstraints()
    // A null flag is written as the string "null", because Kotlin's toString on null gives "null".
    mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", offerToReceiveAudio.toString()))
    mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", offerToReceiveVideo.toString()))
    return mediaConstraints
}

fun createEmptyConstraints(isPublisher: Boolean): MediaConstraints = MediaConstraints()

fun toPeerIceServer(iceServer: IceServer): PeerConnection.IceServer {
    // When the username is blank, the credential is ignored and the server gets no credentials.
    if (iceServer.username.isNullOrBlank()) return PeerConnection.IceServer.builder(iceServer.url)
            .createIceServer()
    return PeerConnection.IceServer.builder(iceServer.url)
            .setUsername(iceServer.username)
            .setPassword(iceServer.credential)
            .createIceServer()
}
