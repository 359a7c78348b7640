/*
 * Part of the privator-server stand-in: sharing files in a call. A call's participant asks for an upload policy
 * (GET /connect/api/upload/policy?uploadType=..., Authorization: Bearer <the call's host token>) and gets an S3-style
 * POST policy for one object key, signed here; the storage it names is this same server (POST /storage takes the
 * multipart form, GET /storage/<key> gives the file back). The "upload:new" event that tells the others of a
 * shared file is passed on within the call.
 */
package privator.server

import io.netty.buffer.Unpooled
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.handler.codec.http.multipart.Attribute
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory
import io.netty.handler.codec.http.multipart.FileUpload
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class FileSharingRest : ServerModule {

    /** A stored object: its type and bytes. */
    class StoredFile(val contentType: String, val bytes: ByteArray)

    private lateinit var server: PrivatorServer
    private val secret = UUID.randomUUID().toString().toByteArray()

    /** The objects uploaded, by key. */
    val files = ConcurrentHashMap<String, StoredFile>()

    override fun install(server: PrivatorServer) {
        this.server = server
        server.routes.add("GET", POLICY_PATH) { policy(it) }
        server.routes.add("POST", STORAGE_PATH) { store(it) }
        server.routes.add("GET", "$STORAGE_PATH/") { fetch(it) }
        server.channel.addEventListener(UPLOAD_EVENT, Any::class.java) { client, data, _ -> server.sendToCall(client, UPLOAD_EVENT, data) }
    }

    /** A policy that lets the bearer of a call's host token put one object (key "<id>.<extension>") for an hour. */
    private fun policy(request: FullHttpRequest): FullHttpResponse {
        val token = request.headers().get("Authorization")?.removePrefix("Bearer ")
        if (token == null || server.media.roomOf(token) == null) return error(HttpResponseStatus.UNAUTHORIZED, "Unknown host token")
        val uploadType = QueryStringDecoder(request.uri()).parameters()["uploadType"]?.firstOrNull()
        if (uploadType !in UPLOAD_TYPES) return error(HttpResponseStatus.BAD_REQUEST, "Unknown upload type $uploadType")
        val id = "$uploadType/${UUID.randomUUID()}"
        val conditions = JSONArray().put(JSONArray().put("starts-with").put("\$key").put("$id."))
        val policy = Base64.getEncoder().encodeToString(JSONObject().put("expiration", Instant.now().plusSeconds(3600).toString())
            .put("conditions", conditions).toString().toByteArray())
        val headers = JSONObject().put("X-Amz-Algorithm", "HMAC-SHA256").put("X-Amz-Signature", sign(policy))
        return HttpRoutes.json(HttpResponseStatus.OK, JSONObject().put("key", id).put("url", "${server.baseUrl}$STORAGE_PATH/$id")
            .put("endpoint", server.baseUrl + STORAGE_PATH).put("policy", policy).put("userUploadId", UUID.randomUUID().toString())
            .put("amzHeaders", headers).toString())
    }

    /** Takes the POST form of a policy: a key the policy allows, the policy signed here and still valid, then the file. */
    private fun store(request: FullHttpRequest): FullHttpResponse {
        val decoder = HttpPostRequestDecoder(DefaultHttpDataFactory(false), request)
        try {
            val fields = decoder.bodyHttpDatas.filterIsInstance<Attribute>().associate { it.name to it.value }
            val file = decoder.bodyHttpDatas.filterIsInstance<FileUpload>().firstOrNull()
                ?: return error(HttpResponseStatus.BAD_REQUEST, "No file")
            val policy = fields["Policy"].orEmpty()
            if (fields["X-Amz-Signature"] != sign(policy)) return error(HttpResponseStatus.FORBIDDEN, "Bad signature")
            val document = JSONObject(String(Base64.getDecoder().decode(policy)))
            val prefix = document.getJSONArray("conditions").getJSONArray(0).getString(2)
            val key = fields["key"].orEmpty()
            if (Instant.parse(document.getString("expiration")).isBefore(Instant.now()) || !key.startsWith(prefix) || key.length == prefix.length)
                return error(HttpResponseStatus.FORBIDDEN, "The policy doesn't allow $key")
            files[key] = StoredFile(file.contentType, file.get())
            return DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NO_CONTENT)
        } finally {
            decoder.destroy()
        }
    }

    private fun fetch(request: FullHttpRequest): FullHttpResponse {
        val file = files[QueryStringDecoder(request.uri()).path().removePrefix("$STORAGE_PATH/")]
            ?: return error(HttpResponseStatus.NOT_FOUND, "No such file")
        return DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(file.bytes)).apply {
            headers().set(HttpHeaderNames.CONTENT_TYPE, file.contentType)
            headers().set(HttpHeaderNames.CONTENT_LENGTH, file.bytes.size)
        }
    }

    private fun sign(policy: String) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret, "HmacSHA256"))
        doFinal(policy.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun error(status: HttpResponseStatus, message: String) =
        HttpRoutes.json(status, JSONObject().put("error", JSONObject().put("message", message)).toString())

    companion object {
        const val POLICY_PATH = "/connect/api/upload/policy"
        const val STORAGE_PATH = "/storage"
        const val UPLOAD_EVENT = "upload:new"
        private val UPLOAD_TYPES = setOf("snapshot", "file_upload", "whiteboard", "generic")
    }
}
