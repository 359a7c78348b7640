/*
 * Part of the privator-server stand-in: the call's whiteboard. GET /connect/mobile-whiteboard serves the page that
 * the SDK's WhiteboardView shows; the page speaks the SDK's bridge: it calls Privator.whiteboard(JSON event) and is
 * called through init(sessionId, credentials), forwardSocketMessage(eventName, data) and forwardUploadUrl(url,
 * isSnapshot). What is drawn travels over the call: the board events are passed on to the others in the call and
 * kept, and "wb:get:cache" is answered to its sender with what the call's board holds so far.
 */
package privator.server

import io.netty.handler.codec.http.HttpResponseStatus
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class WhiteboardModule : ServerModule {

    /** What each call's board holds: its drawing events, {eventName, data}, in order. */
    val boards = ConcurrentHashMap<String, MutableList<Map<String, Any?>>>()

    override fun install(server: PrivatorServer) {
        server.routes.add("GET", PAGE_PATH) { HttpRoutes.text(HttpResponseStatus.OK, PAGE, "text/html") }
        server.channel.addEventListener(CACHE_EVENT, Any::class.java) { client, data, _ ->
            val events = server.callOf(client)?.let { boards[it] }?.let { synchronized(it) { it.toList() } }.orEmpty()
            client.sendEvent(CACHE_EVENT, ((data as? Map<*, *>).orEmpty() + ("events" to events)))
        }
        server.channel.addEventListener(OPEN_EVENT, Any::class.java) { client, data, _ -> server.sendToCall(client, OPEN_EVENT, data) }
        DRAWING_EVENTS.forEach { event ->
            server.channel.addEventListener(event, Any::class.java) { client, data, _ ->
                val call = server.callOf(client) ?: return@addEventListener
                boards.getOrPut(call) { Collections.synchronizedList(mutableListOf()) }.add(mapOf("eventName" to event, "data" to data))
                server.sendToCall(client, event, data)
            }
        }
    }

    companion object {
        const val PAGE_PATH = "/connect/mobile-whiteboard"
        const val CACHE_EVENT = "wb:get:cache"
        const val OPEN_EVENT = "wb:app:open"
        /** The events that change a board: strokes, images and texts. */
        val DRAWING_EVENTS = listOf("wb:path", "wb:raster", "wb:text")

        /** The board: strokes drawn with a finger, images from uploads, texts from the app's editor (double tap). */
        val PAGE = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1"><title>Whiteboard</title>
<style>html,body{margin:0;height:100%;overflow:hidden}canvas{display:block;width:100%;height:100%;background:#fff;touch-action:none}</style>
</head><body><canvas id="board"></canvas><script>
var board = document.getElementById('board'), pen = board.getContext('2d');
var sessionId = null, user = null, opened = false, items = [], stroke = null, textAt = null, images = {};
function send(eventName, data) { Privator.whiteboard(JSON.stringify({eventName: eventName, data: data})); }
function newId() { return (user ? user.alias : 'me') + '-' + Date.now() + '-' + Math.floor(Math.random() * 1e6); }
function point(e) { return [e.offsetX / board.width, e.offsetY / board.height]; }
function draw(item) {
  var w = board.width, h = board.height;
  if (item.type === 'path') {
    pen.strokeStyle = item.color; pen.lineWidth = 3; pen.beginPath();
    item.points.forEach(function (p, i) { i ? pen.lineTo(p[0] * w, p[1] * h) : pen.moveTo(p[0] * w, p[1] * h); });
    pen.stroke();
  } else if (item.type === 'text') {
    pen.fillStyle = '#202124'; pen.font = '20px sans-serif'; pen.fillText(item.text, item.x * w, item.y * h);
  } else if (item.type === 'raster' && images[item.url] && images[item.url].complete) {
    pen.drawImage(images[item.url], item.x * w, item.y * h, w / 2, w / 2 * images[item.url].height / images[item.url].width);
  }
}
function redraw() { pen.clearRect(0, 0, board.width, board.height); items.forEach(draw); }
function resize() { board.width = board.clientWidth; board.height = board.clientHeight; redraw(); }
function apply(eventName, data) {
  if (eventName === 'wb:path') items.push({type: 'path', id: data.id, points: data.points, color: data.color});
  else if (eventName === 'wb:text') items.push({type: 'text', id: data.pathId, text: data.text, x: data.x, y: data.y});
  else if (eventName === 'wb:raster') {
    items.push({type: 'raster', id: data.id, url: data.url, x: data.x, y: data.y});
    if (!images[data.url]) { images[data.url] = new Image(); images[data.url].onload = redraw; images[data.url].src = data.url; }
  } else return;
  redraw();
}
function open() { if (!opened) { opened = true; send('wb:app:open', {sessionId: sessionId}); } }
function local(eventName, data) { open(); apply(eventName, data); send(eventName, data); }
function init(id, credentials) { sessionId = id; user = credentials; }
function forwardSocketMessage(eventName, data) {
  if (eventName === 'wb:get:cache') {
    items = []; (data.events || []).forEach(function (e) { apply(e.eventName, e.data); });
    send('wb:get:cache:done', {sessionId: sessionId});
  } else if (eventName === 'wb:app:open') open();
  else if (eventName === 'wb:app:text:new' || eventName === 'wb:app:text:edit') {
    if (textAt && data.text) local('wb:text', {pathId: data.pathId || newId(), layerName: 'text', text: data.text, x: textAt[0], y: textAt[1]});
  } else apply(eventName, data);
}
function forwardUploadUrl(url, isSnapshot) { local('wb:raster', {id: newId(), url: url, x: 0.25, y: 0.25}); }
board.addEventListener('pointerdown', function (e) { stroke = {id: newId(), color: '#1a73e8', points: [point(e)]}; });
board.addEventListener('pointermove', function (e) { if (stroke) { stroke.points.push(point(e)); draw(stroke); } });
board.addEventListener('pointerup', function () { if (stroke && stroke.points.length > 1) local('wb:path', stroke); stroke = null; });
board.addEventListener('dblclick', function (e) { textAt = point(e); send('wb:app:text:new', {pathId: newId(), layerName: 'text'}); });
window.addEventListener('resize', resize);
window.addEventListener('load', function () { resize(); send('wb:app:ready', null); });
</script></body></html>
"""
    }
}
