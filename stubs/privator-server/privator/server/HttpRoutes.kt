/*
 * Part of the privator-server stand-in: plain HTTP routes served on the same host:port as the channel socket.
 */
package privator.server

import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.util.concurrent.CopyOnWriteArrayList

/** Answers one request; the path is already matched. */
fun interface HttpRoute {
    fun handle(request: FullHttpRequest): FullHttpResponse
}

class HttpRoutes {
    private class Entry(val method: String, val prefix: String, val route: HttpRoute)

    private val entries = CopyOnWriteArrayList<Entry>()

    /** Routes [method] requests whose path starts with [prefix]; the longest prefix wins. */
    fun add(method: String, prefix: String, route: HttpRoute) {
        entries.add(Entry(method.uppercase(), prefix, route))
    }

    fun find(method: String, path: String): HttpRoute? = entries
        .filter { it.method == method.uppercase() && path.startsWith(it.prefix) }
        .maxByOrNull { it.prefix.length }?.route

    internal fun handler(socketPath: String): ChannelHandler = Handler(this, socketPath)

    private class Handler(private val routes: HttpRoutes, private val socketPath: String) :
        SimpleChannelInboundHandler<FullHttpRequest>(false) {
        override fun channelRead0(ctx: ChannelHandlerContext, request: FullHttpRequest) {
            val path = QueryStringDecoder(request.uri()).path()
            val route = if (path.startsWith(socketPath)) null else routes.find(request.method().name(), path)
            if (route == null) {
                ctx.fireChannelRead(request)
                return
            }
            val response = try {
                route.handle(request)
            } catch (t: Throwable) {
                text(HttpResponseStatus.INTERNAL_SERVER_ERROR, t.toString())
            } finally {
                request.release()
            }
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
        }
    }

    companion object {
        fun text(status: HttpResponseStatus, body: String, type: String = "text/plain"): FullHttpResponse =
            DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(body, Charsets.UTF_8)).apply {
                headers().set(HttpHeaderNames.CONTENT_TYPE, "$type; charset=utf-8")
                headers().set(HttpHeaderNames.CONTENT_LENGTH, content().readableBytes())
            }

        fun json(status: HttpResponseStatus, body: String) = text(status, body, "application/json")
    }
}
