/*
 * Handles count up from 1 and each maps to the params it was created with and to its answers keyed
 * by level; jniAddResponseFromSearchLevelAndCheckIsDone reports done once four distinct levels are
 * stored, and a level sent again replaces its earlier answer. jniUrlForSearch points every level
 * at the one shared local server, so startServer must have run first, which creating a handler
 * ensures. The server re-reads the gazetteer file on each request and answers with a JSON array.
 * jniGetResults then merges the stored answers in level order, keeping the first place seen for
 * each id, and hands each place to the real object's private insertResult by reflection.
 */
package standin;

import com.Allabex.Search.OpenStreetMapsSearch;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native places-search handler and the places server it talks to. The server
 * can't be had, so its replacement runs here: an HttpServer on 127.0.0.1 (a free port), started
 * with the first handler, that searches the gazetteer in stubs/data/places/gazetteer.csv. Levels
 * 0-2 search names (accents and case ignored) within the visible area, twice the visible area
 * and the whole map; level 3 searches place types (e.g. "cafe") within the whole map. Once every
 * level has answered, the results (each place once) go back to the app through insertResult.
 */
@Implements(OpenStreetMapsSearch.class)
public class ShadowOpenStreetMapsSearch {
    static final int LEVELS = 4;

    @RealObject
    private OpenStreetMapsSearch realSearch;

    static final class Handler {
        final String[] params;
        final Map<Integer, String> responses = new ConcurrentHashMap<>();

        Handler(String[] params) {
            this.params = params;
        }
    }

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Handler> HANDLERS = new ConcurrentHashMap<>();
    private static HttpServer server;

    // region natives

    @Implementation
    protected static long jniCreateOsmHandler(String[] searchXmlParams) {
        startServer();
        long handle = NEXT.getAndIncrement();
        HANDLERS.put(handle, new Handler(searchXmlParams));
        return handle;
    }

    @Implementation
    protected static void jniDisposeOsmHandler(long handle) {
        HANDLERS.remove(handle);
    }

    @Implementation
    protected static String jniUrlForSearch(long handle, int level, String searchText, double mapLatUpper, double mapLonLeft,
                                            double mapLatLower, double mapLonRight, double totalLatUpper, double totalLonLeft,
                                            double totalLatLower, double totalLonRight) {
        if (!HANDLERS.containsKey(handle) || searchText == null || searchText.trim().isEmpty()) {
            return null;
        }
        double north, south, west, east;
        switch (level) {
            case 0:
                north = mapLatUpper; south = mapLatLower; west = mapLonLeft; east = mapLonRight;
                break;
            case 1: {
                double halfLat = Math.abs(mapLatUpper - mapLatLower), halfLon = Math.abs(mapLonRight - mapLonLeft);
                double cLat = (mapLatUpper + mapLatLower) / 2, cLon = (mapLonLeft + mapLonRight) / 2;
                north = cLat + halfLat; south = cLat - halfLat; west = cLon - halfLon; east = cLon + halfLon;
                break;
            }
            case 2:
            case 3:
                north = totalLatUpper; south = totalLatLower; west = totalLonLeft; east = totalLonRight;
                break;
            default:
                return null;
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + (level == 3 ? "/types" : "/search")
                + "?q=" + encode(searchText.trim()) + "&north=" + north + "&south=" + south + "&west=" + west + "&east=" + east;
    }

    @Implementation
    protected static boolean jniAddResponseFromSearchLevelAndCheckIsDone(long handle, int level, String response) {
        Handler handler = HANDLERS.get(handle);
        if (handler == null) {
            return false;
        }
        handler.responses.put(level, response == null ? "" : response);
        return handler.responses.size() >= LEVELS;
    }

    @Implementation
    protected boolean jniGetResults(long handle) {
        Handler handler = HANDLERS.get(handle);
        if (handler == null) {
            return false;
        }
        Map<String, JSONObject> places = new LinkedHashMap<>();
        for (int level = 0; level < LEVELS; level++) {
            String response = handler.responses.get(level);
            if (response == null || response.isEmpty()) {
                continue;
            }
            try {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject place = array.getJSONObject(i);
                    places.putIfAbsent(place.getString("id"), place);
                }
            } catch (JSONException e) {
                // an answer that can't be read adds nothing
            }
        }
        try {
            Method insert = OpenStreetMapsSearch.class.getDeclaredMethod("insertResult", String.class, String.class, String.class,
                    String.class, String.class, double.class, double.class);
            insert.setAccessible(true);
            for (JSONObject place : places.values()) {
                // in the order OpenStreetMapsSearchResult takes them: place id, title, address, icon, type
                insert.invoke(realSearch, place.getString("id"), place.getString("name"), place.getString("address"),
                        place.getString("icon"), place.getString("type"), place.getDouble("lat"), place.getDouble("lon"));
            }
        } catch (ReflectiveOperationException | JSONException e) {
            return false;
        }
        return true;
    }

    // endregion

    // region server

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String fold(String s) {
        String d = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return d.toLowerCase(Locale.ROOT).replace("ß", "ss");
    }

    static synchronized void startServer() {
        if (server != null) {
            return;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext("/search", exchange -> answer(exchange, false));
            s.createContext("/types", exchange -> answer(exchange, true));
            s.createContext("/icons/", ShadowOpenStreetMapsSearch::icon);
            s.setExecutor(null);
            s.start();
            server = s;
        } catch (IOException e) {
            throw new IllegalStateException("Places server did not start", e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    static List<String[]> gazetteer() throws IOException {
        File file = new File(System.getProperty("user.dir"), "stubs/data/places/gazetteer.csv");
        List<String[]> rows = new ArrayList<>();
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try {
            for (List<String> row : FeatureFiles.csvRows(text)) {
                if (!row.isEmpty() && !row.get(0).startsWith("#") && row.size() >= 7) {
                    rows.add(row.toArray(new String[0]));
                }
            }
        } catch (FeatureFiles.Malformed e) {
            throw new IOException(e);
        }
        return rows;
    }

    private static void answer(HttpExchange exchange, boolean byType) throws IOException {
        try {
            Map<String, String> q = query(exchange);
            String wanted = fold(q.getOrDefault("q", ""));
            double north = Double.parseDouble(q.get("north")), south = Double.parseDouble(q.get("south"));
            double west = Double.parseDouble(q.get("west")), east = Double.parseDouble(q.get("east"));
            JSONArray result = new JSONArray();
            for (String[] row : gazetteer()) {
                double lat = Double.parseDouble(row[3]), lon = Double.parseDouble(row[4]);
                boolean inside = lat <= Math.max(north, south) && lat >= Math.min(north, south)
                        && lon >= Math.min(west, east) && lon <= Math.max(west, east);
                String type = row[2].substring(row[2].indexOf('=') + 1);
                boolean matches = byType ? fold(type.replace('_', ' ')).equals(wanted) : fold(row[1]).contains(wanted);
                if (inside && matches && !wanted.isEmpty()) {
                    JSONObject place = new JSONObject();
                    place.put("id", row[0]);
                    place.put("name", row[1]);
                    place.put("type", row[2]);
                    place.put("lat", lat);
                    place.put("lon", lon);
                    place.put("address", row[5]);
                    place.put("icon", row[6].isEmpty() ? "" : "http://127.0.0.1:" + server.getAddress().getPort() + "/icons/" + row[6] + ".png");
                    result.put(place);
                }
            }
            send(exchange, 200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | JSONException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void icon(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/icons/".length());
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(name.hashCode() | 0xFF000000, true));
        g.fillOval(0, 0, 16, 16);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // a generic type: the JVM turns image/* answers into image producers, where Android gives the stream
        send(exchange, 200, "application/octet-stream", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // endregion
}
