/* Stand-in for the Plot server (not to be had): a small working replacement on 127.0.0.1. It keeps the
 * events it receives and answers data updates with the campaigns of the data file it is given, encoded
 * as the SDK's FlatBuffers readers expect. */
package plot.server;

import com.google.flatbuffers.FlatBufferBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves POST {base}/storeEventsAndLoadNotifications and POST {base}/storeEvents.
 * <p>
 * The data file is JSON: {"campaigns": [{"id", "message", "data", "handlerType" (4 geotrigger,
 * 2 landing page, 3 app link, 5 contextual page, else a plain notification), "triggerOnExit",
 * "dwellingMinutes", "cooldown" (seconds), "regions": [{"id", "geohash", "latitude", "longitude", "radius", "label",
 * "beacon": {"uuid", "major", "minor"}, "properties": {key: value} (an external region's trigger properties)}]}]}.
 * A region without latitude and longitude has no location (a beacon or an external region).
 */
public final class PlotServer {
    public static final String PATH = "/v2/client";

    private final String data;
    private final HttpServer server;
    /** Every event received, in order. */
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** The Authorization header of the last request. */
    public volatile String lastAuthorization;

    public PlotServer(String data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH + "/storeEventsAndLoadNotifications", exchange -> handle(exchange, true));
        server.createContext(PATH + "/storeEvents", exchange -> handle(exchange, false));
        server.start();
    }

    /** The base URL to give the SDK (the system property plot.server.url). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean loadNotifications) throws IOException {
        try {
            lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JSONArray received = request.optJSONArray("events");
            for (int i = 0; received != null && i < received.length(); i++) {
                events.add(received.getJSONObject(i));
            }
            if (loadNotifications) {
                respond(exchange, 200, "application/octet-stream", encodeSchedule(new JSONObject(data)));
            } else {
                respond(exchange, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            respond(exchange, 400, "application/json",
                    new JSONObject(Collections.singletonMap("errorMessage", String.valueOf(e.getMessage())))
                            .toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A full data update: one rule per geohash, holding a region table per campaign region, and
     * one header per campaign.
     */
    static byte[] encodeSchedule(JSONObject data) throws JSONException {
        FlatBufferBuilder b = new FlatBufferBuilder(1024);
        JSONArray campaigns = data.optJSONArray("campaigns");
        Map<String, List<Integer>> regionsByGeohash = new LinkedHashMap<>();
        int[] headers = new int[campaigns == null ? 0 : campaigns.length()];
        for (int c = 0; c < headers.length; c++) {
            JSONObject campaign = campaigns.getJSONObject(c);
            JSONArray regions = campaign.optJSONArray("regions");
            for (int r = 0; regions != null && r < regions.length(); r++) {
                JSONObject region = regions.getJSONObject(r);
                int id = b.createString(region.getString("id"));
                int label = b.createString(region.optString("label", ""));
                JSONObject beacon = region.optJSONObject("beacon");
                int uuid = beacon == null ? 0 : b.createString(beacon.getString("uuid"));
                int properties = region.has("properties") ? encodePairs(b, region.getJSONObject("properties")) : 0;
                b.startTable(13);
                b.addInt(0, c + 1, 0);
                b.addOffset(1, id, 0);
                b.addOffset(2, label, 0);
                b.addInt(7, region.optInt("radius", 100), -1);
                if (beacon != null) {
                    b.addOffset(3, uuid, 0);
                    b.addInt(4, beacon.getInt("major"), -1);
                    b.addInt(5, beacon.optInt("minor", -1), -1);
                }
                b.addOffset(12, properties, 0);
                if (region.has("latitude")) {
                    b.prep(4, 8);
                    b.putFloat((float) region.getDouble("longitude"));
                    b.putFloat((float) region.getDouble("latitude"));
                    b.addStruct(6, b.offset(), 0);
                }
                int table = b.endTable();
                regionsByGeohash.computeIfAbsent(region.getString("geohash"), k -> new ArrayList<>()).add(table);
            }
            int serverId = b.createString(campaign.getString("id"));
            int message = b.createString(campaign.optString("message", ""));
            int payload = b.createString(campaign.optString("data", ""));
            b.startTable(14);
            b.addInt(0, c + 1, 0);
            b.addOffset(1, serverId, 0);
            b.addOffset(2, message, 0);
            b.addOffset(3, payload, 0);
            b.addByte(4, (byte) campaign.optInt("handlerType", 0), 0);
            b.addBoolean(5, campaign.optBoolean("triggerOnExit", false), false);
            b.addInt(7, campaign.optInt("dwellingMinutes", 0), -1);
            headers[c] = b.endTable();
        }
        int[] rules = new int[regionsByGeohash.size()];
        int i = 0;
        for (Map.Entry<String, List<Integer>> geohash : regionsByGeohash.entrySet()) {
            int value = b.createString(geohash.getKey());
            int[] tables = new int[geohash.getValue().size()];
            for (int t = 0; t < tables.length; t++) {
                tables[t] = geohash.getValue().get(t);
            }
            int conditions = b.createVectorOfTables(tables);
            b.startTable(4);
            b.addOffset(0, value, 0);
            b.addLong(1, 1L, 0L);
            b.addOffset(3, conditions, 0);
            rules[i++] = b.endTable();
        }
        // A campaign's cooldown is a cooldown group named after the campaign
        List<Integer> cooldowns = new ArrayList<>();
        for (int c = 0; c < headers.length; c++) {
            JSONObject campaign = campaigns.getJSONObject(c);
            if (campaign.has("cooldown")) {
                int group = b.createString(campaign.getString("id"));
                b.startTable(2);
                b.addOffset(0, group, 0);
                b.addInt(1, campaign.getInt("cooldown"), -1);
                cooldowns.add(b.endTable());
            }
        }
        int cooldownVector = b.createVectorOfTables(cooldowns.stream().mapToInt(Integer::intValue).toArray());
        int rulesVector = b.createVectorOfTables(rules);
        int headersVector = b.createVectorOfTables(headers);
        b.startTable(10);
        b.addOffset(1, rulesVector, 0);
        b.addOffset(3, headersVector, 0);
        b.addOffset(4, cooldownVector, 0);
        b.addBoolean(7, true, false);
        b.finish(b.endTable());
        return b.sizedByteArray();
    }

    /** A vector of (key, value) tables, as the SDK reads a region's trigger properties. */
    private static int encodePairs(FlatBufferBuilder b, JSONObject pairs) throws JSONException {
        List<Integer> tables = new ArrayList<>();
        for (Iterator<String> keys = pairs.keys(); keys.hasNext(); ) {
            String key = keys.next();
            int k = b.createString(key);
            int v = b.createString(pairs.getString(key));
            b.startTable(2);
            b.addOffset(0, k, 0);
            b.addOffset(1, v, 0);
            tables.add(b.endTable());
        }
        return b.createVectorOfTables(tables.stream().mapToInt(Integer::intValue).toArray());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
