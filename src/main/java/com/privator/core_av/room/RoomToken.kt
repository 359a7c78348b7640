package com.privator.core_av.room

import app.util.fromUnescapedJson
import com.privator.core_av.PrivatorCoreAV

/**
 * Encapsulates information about room token
 *
 * @property token string room token
 */
data class RoomToken(var token: String) {
    /**
     * Room server signature
     */
    internal val signature: String

    /**
     * Room token Id
     */
    internal val tokenId: String

    /**
     * Specifies if url has https or http protocol
     */
    internal val secure: Boolean

    /**
     * Room host
     */
    internal val host: String

    /**
     * Room url
     */
    internal val url: String

    /**
     * Room socket path, null if the token has none
     */
    internal val socketPath: String?

    init {
        // Fails with a NullPointerException if PrivatorCoreAV has no instance yet, because its
        // shared Gson is needed to decode the token.
        val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
        val roomToken = fromUnescapedJson(coreAV.gson, coreAV.gson.toJson(token.toByteArray()), RoomToken::class.java)
        signature = roomToken.signature
        tokenId = roomToken.tokenId
        secure = roomToken.secure
        host = roomToken.host
        url = "${if (roomToken.secure) "https://" else "http://"}$host"
        // A blank socket path becomes null; otherwise "/socket.io" is appended, so "/a" gives
        // "/a/socket.io".
        socketPath = roomToken.socketPath?.let { if (it.isNullOrBlank()) null else "$it/socket.io" }
    }
}
