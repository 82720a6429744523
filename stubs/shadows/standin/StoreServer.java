/*
 * Serves a map store API over HTTP on a loopback address and an ephemeral port, answering from a
 * JSON catalog. It serves status, categories, searches, product details, downloads, content,
 * updates, and generated map zips and images. Paid products need a receipt whose productId matches
 * their sku. Only the latest version of each family appears in searches, and test hooks can expire
 * the next file link or refuse a product's next content request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the map store server: an HTTP server on 127.0.0.1 (port 0) that answers the map
 * store client's calls from the catalog in stubs/data/store/catalog.json: status, categories,
 * searches (keyword with or without a position, area), product details, download results (paid
 * products need a billing receipt for their sku, else 402 Payment Required), content (the map
 * file's address), product updates, and the map files themselves (a zip of a PNG and its .ref
 * drawn over the product's extent), thumbnails and previews. Answers are JSON.
 */
public final class StoreServer {
    private static volatile StoreServer current;

    private final HttpServer server;
    private final JSONObject catalog;
    private final Map<Integer, JSONObject> products = new LinkedHashMap<>();
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final java.util.Set<String> expiredLinks = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private volatile boolean expireNextLink;
    private final java.util.Set<Integer> refusedContent = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private int links;
    /** Paths of the requests served, in order ("/api2/search", "/files/5101.zip" ...). */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private StoreServer(File catalogFile) throws IOException {
        try {
            catalog = new JSONObject(new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8));
            JSONArray list = catalog.getJSONArray("products");
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.getJSONObject(i);
                products.put(p.getInt("id"), p);
            }
        } catch (JSONException e) {
            throw new IOException("Bad store catalog " + catalogFile, e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a store server on the default catalog (stopping a running one). */
    public static synchronized StoreServer start() {
        return start(new File("stubs/data/store/catalog.json"));
    }

    public static synchronized StoreServer start(File catalogFile) {
        stop();
        try {
            current = new StoreServer(catalogFile);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return current;
    }

    /** The running server, started on the default catalog when none runs. */
    public static synchronized StoreServer get() {
        return current != null ? current : start();
    }

    public static synchronized StoreServer running() {
        return current;
    }

    public static synchronized void stop() {
        if (current != null) {
            current.server.stop(0);
            current = null;
        }
    }

    /** The server's address, "http://127.0.0.1:port", as the store-server setting takes it. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sets the store's status answer (NORMAL, SOFT or HARD and its message). */
    public void setStatus(String state, String message) {
        try {
            catalog.put("status", new JSONObject().put("state", state).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next map file address that content gives out has expired by the time it is used (403). */
    public void expireNextLink() {
        expireNextLink = true;
    }

    /** The product's next content request fails (500), as when the store cannot hand out its map file. */
    public void refuseNextContentOf(int productId) {
        refusedContent.add(productId);
    }

    private synchronized String link() {
        String link = String.valueOf(++links);
        if (expireNextLink) {
            expireNextLink = false;
            expiredLinks.add(link);
        }
        return link;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/api2/status")) {
                json(exchange, 200, catalog.getJSONObject("status"));
            } else if (path.equals("/api2/categories")) {
                json(exchange, 200, new JSONObject().put("results", catalog.getJSONArray("categories")));
            } else if (path.equals("/api2/search")) {
                json(exchange, 200, new JSONObject().put("results", search(q)));
            } else if (path.startsWith("/api2/product_details/")) {
                JSONObject p = products.get(intAt(path));
                if (p == null) {
                    send(exchange, 404, "text/plain", "No such product".getBytes(StandardCharsets.UTF_8));
                } else {
                    json(exchange, 200, details(p));
                }
            } else if (path.startsWith("/api2/download/")) {
                download(exchange, products.get(intAt(path)), q);
            } else if (path.startsWith("/api2/content/")) {
                content(exchange, productOfContent(intAt(path)), q);
            } else if (path.equals("/api2/updates")) {
                json(exchange, 200, new JSONObject().put("results", updates(q.getOrDefault("q", ""))));
            } else if (path.startsWith("/files/")) {
                JSONObject p = productOfContent(intAt(path));
                if (p == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else if (expiredLinks.contains(q.getOrDefault("link", ""))) {
                    send(exchange, 403, "text/plain", "Link expired".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/zip", mapFile(p));
                }
            } else if (path.startsWith("/images/")) {
                JSONObject p = products.get(intAt(path));
                if (p == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    // Not image/*: the JVM's URL.getContent would hand an image producer, not the stream.
                    send(exchange, 200, "application/octet-stream", png(p, path.contains("preview") ? 160 : 64, path.contains("preview") ? 120 : 64));
                }
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- catalog rules

    private boolean isLatest(JSONObject p) {
        for (JSONObject o : products.values()) {
            if (o.optString("family").equals(p.optString("family")) && o.optInt("version") > p.optInt("version")) {
                return false;
            }
        }
        return true;
    }

    private JSONObject latestOf(JSONObject p) {
        JSONObject latest = p;
        for (JSONObject o : products.values()) {
            if (o.optString("family").equals(p.optString("family")) && o.optInt("version") > latest.optInt("version")) {
                latest = o;
            }
        }
        return latest;
    }

    private JSONObject productOfContent(int contentId) {
        for (JSONObject p : products.values()) {
            if (p.optInt("contentId") == contentId) {
                return p;
            }
        }
        return null;
    }

    private static boolean isFree(JSONObject p) {
        return p.optString("sku").isEmpty();
    }

    /** A receipt is the billing purchase data (JSON) of the product's sku. */
    private static boolean paidFor(JSONObject p, String receipt) {
        if (isFree(p)) {
            return true;
        }
        if (receipt == null || receipt.isEmpty()) {
            return false;
        }
        try {
            return p.getString("sku").equals(new JSONObject(receipt).optString("productId"));
        } catch (JSONException e) {
            return false;
        }
    }

    private static String fold(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private JSONArray search(Map<String, String> q) throws JSONException {
        String keyword = fold(q.getOrDefault("keyword", "")).trim();
        boolean freeOnly = "FREEMAPSONLY".equals(q.get("scope"));
        List<Integer> categories = new ArrayList<>();
        for (String c : q.getOrDefault("categories", "").split(",")) {
            if (!c.isEmpty()) {
                categories.add(Integer.parseInt(c));
            }
        }
        boolean byArea = q.containsKey("west");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : products.values()) {
            if (!isLatest(p) || (freeOnly && !isFree(p)) || (!categories.isEmpty() && !inAny(p, categories))) {
                continue;
            }
            if (byArea) {
                if (p.getDouble("east") < d(q, "west") || p.getDouble("west") > d(q, "east")
                        || p.getDouble("north") < d(q, "south") || p.getDouble("south") > d(q, "north")) {
                    continue;
                }
            } else {
                String text = fold(p.optString("title") + " " + p.optString("description"));
                boolean all = !keyword.isEmpty();
                for (String word : keyword.split("\\s+")) {
                    all &= text.contains(word);
                }
                if (!all) {
                    continue;
                }
            }
            found.add(p);
        }
        if (q.containsKey("lat")) {
            double lat = d(q, "lat");
            double lon = d(q, "lon");
            found.sort((a, b) -> Double.compare(distance(a, lat, lon), distance(b, lat, lon)));
        } else {
            found.sort((a, b) -> a.optString("title").compareToIgnoreCase(b.optString("title")));
        }
        JSONArray results = new JSONArray();
        for (JSONObject p : found) {
            results.put(new JSONObject().put("id", p.getInt("id")).put("title", p.getString("title"))
                    .put("description", p.optString("description")).put("sku", p.optString("sku"))
                    .put("thumb", address() + "/images/" + p.getInt("id") + "-thumb.png")
                    .put("extent", extent(p)));
        }
        return results;
    }

    private static boolean inAny(JSONObject p, List<Integer> categories) {
        JSONArray own = p.optJSONArray("categories");
        for (int i = 0; own != null && i < own.length(); i++) {
            if (categories.contains(own.optInt(i))) {
                return true;
            }
        }
        return false;
    }

    private static double distance(JSONObject p, double lat, double lon) {
        double cLat = (p.optDouble("north") + p.optDouble("south")) / 2;
        double cLon = (p.optDouble("east") + p.optDouble("west")) / 2;
        double dLat = Math.toRadians(cLat - lat);
        double dLon = Math.toRadians(cLon - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(cLat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The extent as a closed ring of {x: lon, y: lat}: NW, NE, SE, SW, NW. */
    private static JSONArray extent(JSONObject p) throws JSONException {
        double w = p.getDouble("west"), s = p.getDouble("south"), e = p.getDouble("east"), n = p.getDouble("north");
        double[][] ring = {{w, n}, {e, n}, {e, s}, {w, s}, {w, n}};
        JSONArray points = new JSONArray();
        for (double[] xy : ring) {
            points.put(new JSONArray().put(xy[0]).put(xy[1]));
        }
        return points;
    }

    private JSONObject details(JSONObject p) throws JSONException {
        int id = p.getInt("id");
        JSONArray previews = new JSONArray();
        for (int i = 1; i <= p.optInt("previews"); i++) {
            previews.put(address() + "/images/" + id + "-preview-" + i + ".png");
        }
        JSONObject latest = latestOf(p);
        return new JSONObject().put("id", id).put("title", p.getString("title")).put("description", p.optString("description"))
                .put("publisher", p.optString("publisher")).put("published", p.optString("published"))
                .put("language", p.optString("language")).put("size", mapFile(p).length)
                .put("thumb", address() + "/images/" + id + "-thumb.png").put("previews", previews)
                .put("extent", extent(p)).put("version", p.optInt("version")).put("family", p.optString("family"))
                .put("sku", p.optString("sku")).put("whatsNew", p.optString("whatsNew"))
                .put("removeReason", p.optString("removeReason"))
                .put("latest", latest == p ? "" : String.valueOf(latest.getInt("id")));
    }

    private void download(HttpExchange exchange, JSONObject p, Map<String, String> q) throws IOException, JSONException {
        if (p == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (!paidFor(p, q.get("receipt"))) {
            json(exchange, 402, new JSONObject().put("error", "Payment required").put("family", p.optString("family"))
                    .put("version", p.optInt("version")));
        } else {
            // The import file names the product and its content: createStoreMap fetches the content.
            JSONObject item = new JSONObject().put("storeMap", p.getString("title"))
                    .put("mapVersionId", String.valueOf(p.getInt("id"))).put("bundleVersionId", String.valueOf(p.getInt("contentId")));
            JSONObject importFile = new JSONObject().put("items", new JSONArray().put(item));
            json(exchange, 200, new JSONObject().put("package", importFile.toString()).put("family", p.optString("family"))
                    .put("version", p.optInt("version")).put("title", p.getString("title")).put("sku", p.optString("sku"))
                    .put("description", p.optString("description")).put("thumb", address() + "/images/" + p.getInt("id") + "-thumb.png")
                    .put("id", p.getInt("id")));
        }
    }

    private void content(HttpExchange exchange, JSONObject p, Map<String, String> q) throws IOException, JSONException {
        if (p == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (!paidFor(p, q.get("receipt"))) {
            json(exchange, 402, new JSONObject().put("error", "Payment required"));
        } else if (refusedContent.remove(p.getInt("id"))) {
            send(exchange, 500, "text/plain", new byte[0]);
        } else {
            json(exchange, 200, new JSONObject().put("url", address() + "/files/" + p.getInt("contentId") + ".zip?link=" + link())
                    .put("contentId", p.getInt("contentId")).put("title", p.getString("title"))
                    .put("description", p.optString("description")).put("publisher", p.optString("publisher"))
                    .put("published", p.optString("published")).put("family", p.optString("family"))
                    .put("version", p.optInt("version")));
        }
    }

    /** q = "productId:contentId,..." : one answer per known product. */
    private JSONArray updates(String q) throws JSONException {
        JSONArray results = new JSONArray();
        for (String pair : q.split(",")) {
            String[] ids = pair.split(":");
            if (ids.length != 2) {
                continue;
            }
            JSONObject p = products.get(Integer.parseInt(ids[0]));
            if (p == null) {
                continue;
            }
            JSONObject latest = latestOf(p);
            results.put(new JSONObject().put("id", p.getInt("id")).put("contentId", Integer.parseInt(ids[1]))
                    .put("isLatest", latest == p).put("free", isFree(p)).put("family", p.optString("family"))
                    .put("version", p.optInt("version")).put("removeReason", p.optString("removeReason"))
                    .put("latestId", latest.getInt("id")).put("latestFree", isFree(latest))
                    .put("latestPrice", latest.optString("price")));
        }
        return results;
    }

    // ---- files

    private synchronized byte[] mapFile(JSONObject p) {
        return files.computeIfAbsent(p.optInt("contentId"), id -> {
            try {
                double w = p.getDouble("west"), s = p.getDouble("south"), e = p.getDouble("east"), n = p.getDouble("north");
                int width = 200;
                int height = 100;
                String name = "Map" + id;
                String ref = "\n" + String.format(Locale.ENGLISH, "%.10f,%.12f,0,%.10f,0,%.12f", w, (e - w) / width, n, -(n - s) / height)
                        + "\n" + width + "," + height + "\n";
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    zip.putNextEntry(entry(name + ".png"));
                    zip.write(png(p, width, height));
                    zip.closeEntry();
                    zip.putNextEntry(entry(name + ".ref"));
                    zip.write(ref.getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
                return bytes.toByteArray();
            } catch (IOException | JSONException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    private static ZipEntry entry(String name) {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(0);
        return entry;
    }

    /** A grid drawn in the product's own colour (from its id and version). */
    private static byte[] png(JSONObject p, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(new Color((p.optInt("id") * 53) % 200, (p.optInt("version") * 97) % 200, 90));
        for (int x = 0; x < width; x += 20) {
            g.drawLine(x, 0, x, height);
        }
        for (int y = 0; y < height; y += 20) {
            g.drawLine(0, y, width, y);
        }
        g.dispose();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, "png", bytes);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- http

    private static int intAt(String path) {
        String last = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder digits = new StringBuilder();
        for (char c : last.toCharArray()) {
            if (!Character.isDigit(c)) {
                break;
            }
            digits.append(c);
        }
        return digits.length() == 0 ? -1 : Integer.parseInt(digits.toString());
    }

    private static double d(Map<String, String> q, String key) {
        return Double.parseDouble(q.get(key));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return Collections.unmodifiableMap(q);
    }

    private static void json(HttpExchange exchange, int code, JSONObject body) throws IOException {
        send(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
