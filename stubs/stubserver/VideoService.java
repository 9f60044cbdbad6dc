/*
 * Replacement for the player SDK's video service (the setting player_video_service_url), served
 * under /video from data/videos.json, data/media and data/posters:
 *   GET /video/playlist/<id>             the playlist JSON of a video id, 404 for an unknown id
 *   GET /video/geofencing/<id>           200 when the caller is on this machine, 403 otherwise
 *   GET /video/media/<file>?sig=<md5>    a media file; sig must be UrlSigner's signature (the MD5
 *                                        hex of the path), 403 otherwise
 *   GET /video/posters/<file>            a poster image
 *   GET /video/hits/<account>/<video>    the first hit, answered with a fresh nonce
 *   GET /video/hits/<account>/<video>/<nonce><md5(nonce + salt)>?type=app&os=android
 *                                        the second hit, 403 when the nonce or signature is wrong
 * videos.json gives every id of a range (from..to) one video: %d in its title is the id, and
 * "parts" splits it into that many children of equal duration.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class VideoService {
    private static final String SALT = "<SIGNING_SALT>";
    private static final List<String> sHits = new ArrayList<String>();
    private static final Set<String> sNonces = new HashSet<String>();

    public static void register(HttpServer server, final File dataDir) {
        final JsonObject data;
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(dataDir, "videos.json")), "UTF-8")) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/video/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String query = exchange.getRequestURI().getQuery();
                String[] parts = path.split("/");
                String kind = parts.length > 2 ? parts[2] : "";
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                if (kind.equals("playlist") && parts.length == 4) {
                    JsonObject playlist = playlist(data, parts[3], base);
                    StubServer.send(exchange, playlist != null ? 200 : 404, "application/json; charset=utf-8",
                            playlist != null ? playlist.toString() : "{\"error\":\"video not found\"}");
                } else if (kind.equals("geofencing") && parts.length == 4) {
                    boolean here = exchange.getRemoteAddress().getAddress().isLoopbackAddress();
                    StubServer.send(exchange, here ? 200 : 403, "text/plain", here ? "allowed" : "refused");
                } else if (kind.equals("media") && parts.length == 4) {
                    boolean signed = query != null && Arrays.asList(query.split("&")).contains("sig=" + DigestUtils.md5Hex(path));
                    serveFile(exchange, signed, new File(dataDir, "media/" + parts[3]));
                } else if (kind.equals("posters") && parts.length == 4) {
                    serveFile(exchange, true, new File(dataDir, "posters/" + parts[3]));
                } else if (kind.equals("hits") && parts.length == 5) {
                    String nonce = UUID.randomUUID().toString().replace("-", "");
                    synchronized (sHits) {
                        sNonces.add(nonce);
                        sHits.add(path);
                    }
                    StubServer.send(exchange, 200, "text/plain", nonce);
                } else if (kind.equals("hits") && parts.length == 6) {
                    String payload = parts[5];
                    boolean valid;
                    synchronized (sHits) {
                        valid = payload.length() == 64 && sNonces.remove(payload.substring(0, 32))
                                && payload.substring(32).equals(DigestUtils.md5Hex(payload.substring(0, 32) + SALT));
                        if (valid) {
                            sHits.add(path + "?" + query);
                        }
                    }
                    StubServer.send(exchange, valid ? 200 : 403, "text/plain", valid ? "ok" : "bad signature");
                } else {
                    StubServer.send(exchange, 404, "text/plain", "not found");
                }
            }
        });
    }

    /**
     * The hit paths received so far (first hits, and second hits whose signature was right), in
     * order.
     */
    public static List<String> hits() {
        synchronized (sHits) {
            return new ArrayList<String>(sHits);
        }
    }

    /**
     * {"accountId": …, "video": {title, program, live, geofencing, poster: {url}, resources:
     * [{url, duration}] or children: [{title, program, resources}]}}, or null for an unknown id.
     */
    static JsonObject playlist(JsonObject data, String id, String base) {
        long number = Long.parseLong(id);
        for (JsonElement element : data.getAsJsonArray("ranges")) {
            JsonObject range = element.getAsJsonObject();
            if (number < range.get("from").getAsLong() || number > range.get("to").getAsLong()) {
                continue;
            }
            String title = String.format(range.get("title").getAsString(), number);
            String url = base + "/video/media/" + range.get("media").getAsString();
            int count = range.has("parts") ? range.get("parts").getAsInt() : 1;
            int duration = range.get("duration").getAsInt() / count;
            JsonObject video = part(title, range, url, duration);
            video.addProperty("live", range.has("live") && range.get("live").getAsBoolean());
            video.addProperty("geofencing", range.has("geofencing") && range.get("geofencing").getAsBoolean());
            JsonObject poster = new JsonObject();
            poster.addProperty("url", base + data.get("poster").getAsString());
            video.add("poster", poster);
            if (count > 1) {
                video.remove("resources");
                JsonArray children = new JsonArray();
                for (int i = 1; i <= count; i++) {
                    children.add(part(title + " (" + i + "/" + count + ")", range, url, duration));
                }
                video.add("children", children);
            }
            JsonObject playlist = new JsonObject();
            playlist.add("accountId", data.get("accountId"));
            playlist.add("video", video);
            return playlist;
        }
        return null;
    }

    private static JsonObject part(String title, JsonObject range, String url, int duration) {
        JsonObject resource = new JsonObject();
        resource.addProperty("url", url);
        resource.addProperty("duration", duration);
        JsonArray resources = new JsonArray();
        resources.add(resource);
        JsonObject video = new JsonObject();
        video.addProperty("title", title);
        video.add("program", range.get("program"));
        video.add("resources", resources);
        return video;
    }

    private static void serveFile(HttpExchange exchange, boolean allowed, File file) throws IOException {
        if (!allowed) {
            StubServer.send(exchange, 403, "text/plain", "bad signature");
        } else if (!file.isFile()) {
            StubServer.send(exchange, 404, "text/plain", "not found");
        } else {
            StubServer.send(exchange, 200, file.getName().endsWith(".png") ? "image/png" : "video/mp4",
                    Files.readAllBytes(file.toPath()));
        }
    }
}
