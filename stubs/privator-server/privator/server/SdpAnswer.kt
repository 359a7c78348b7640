/*
 * Part of the privator-server stand-in: writes the call host's SDP answer to a participant's offer. A publisher's
 * media is received (recvonly); a subscriber gets the subscribed stream sent to it (sendonly, with the stream's
 * id as its msid, so the participant's peer connection sees the remote stream).
 */
package privator.server

internal object SdpAnswer {
    private val KEEP = listOf("m=", "c=", "a=mid:", "a=rtpmap:", "a=fmtp:", "a=rtcp-fb:", "a=rtcp-mux", "a=extmap:")
    private const val FINGERPRINT = "sha-256 4F:1E:22:8A:37:90:C5:0B:6D:A3:52:7E:11:9C:E4:F0:88:2D:3B:61:0A:C7:95:5E:B2:46:7D:13:E8:F9:AC:30"

    /** The answer to [offer]; [sending] is the id of the stream sent to a subscriber, null for a publisher. */
    fun answer(offer: String, sending: String?): String {
        val sections = mutableListOf<MutableList<String>>()
        offer.lines().filter { it.isNotBlank() }.forEach {
            if (sections.isEmpty() || it.startsWith("m=")) sections.add(mutableListOf())
            sections.last().add(it.trim())
        }
        val media = sections.drop(1)
        val mids = media.mapNotNull { lines -> lines.firstOrNull { it.startsWith("a=mid:") }?.substringAfter(':') }
        val out = mutableListOf("v=0", "o=- ${System.nanoTime()} 2 IN IP4 ${PrivatorServer.HOST}", "s=-", "t=0 0")
        if (mids.isNotEmpty()) out += "a=group:BUNDLE ${mids.joinToString(" ")}"
        out += "a=msid-semantic: WMS" + (sending?.let { " $it" } ?: "")
        media.forEachIndexed { index, lines ->
            val kind = lines[0].removePrefix("m=").substringBefore(' ')
            out += lines.filter { line -> KEEP.any { line.startsWith(it) } }
            out += listOf("a=ice-ufrag:host", "a=ice-pwd:hostpasswordhostpassword", "a=fingerprint:$FINGERPRINT", "a=setup:active")
            if (sending == null) out += "a=recvonly" else {
                val ssrc = 1000L + sending.hashCode().toLong().and(0xffffff) * 4 + index
                out += listOf("a=sendonly", "a=ssrc:$ssrc cname:host", "a=ssrc:$ssrc msid:$sending ${sending}_$kind")
            }
        }
        return out.joinToString("\r\n", postfix = "\r\n")
    }

    fun firstMid(sdp: String) = sdp.lines().firstOrNull { it.startsWith("a=mid:") }?.substringAfter(':')?.trim() ?: "0"

    fun hostCandidate(port: Int) = "a=candidate:1 1 udp 2122260223 ${PrivatorServer.HOST} $port typ host generation 0"
}
