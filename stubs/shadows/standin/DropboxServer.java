// Stands in for the Dropbox service (its API and content hosts), which can't be had here: an
// in-process HTTP server on 127.0.0.1 that serves one local folder through the v2 endpoints that the
// Dropbox SDK calls from the app: files/list_folder, files/get_metadata, files/download (with a
// "Range: bytes=N-" start), files/upload (mode add, autorename) and auth/token/revoke, answering in
// the SDK's JSON. Only tokens it issued (issueToken) are accepted, until they are revoked.
package standin;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public final class DropboxServer {

    private static DropboxServer running;

    private final HttpServer server;
    private final File root;
    private final Set<String> tokens = new HashSet<>();

    private DropboxServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2/", this::handle);
        server.start();
    }

    /** Starts the server over root (stopping one already running) and returns it. */
    public static synchronized DropboxServer start(File root) {
        stop();
        try {
            running = new DropboxServer(root);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return running;
    }

    /** The running server, else one over a temporary copy of stubs/data/dropbox. */
    public static synchronized DropboxServer get() {
        if (running == null) {
            try {
                File copy = Files.createTempDirectory("dropbox").toFile();
                copyTree(new File("stubs/data/dropbox"), copy);
                start(copy);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    public static synchronized DropboxServer running() {
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /** "127.0.0.1:port": the host name the app's Dropbox client is given. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public File root() {
        return root;
    }

    public synchronized String issueToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    public synchronized boolean isValid(String token) {
        return tokens.contains(token);
    }

    private static void copyTree(File from, File to) throws IOException {
        File[] children = from.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                target.mkdirs();
                copyTree(child, target);
            } else {
                Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ---- requests

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String route = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            if (token == null || !isValid(token)) {
                exchange.getRequestBody().readAllBytes();
                sendJson(exchange, 401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
                return;
            }
            switch (route) {
                case "/2/auth/token/revoke":
                    exchange.getRequestBody().readAllBytes();
                    synchronized (this) {
                        tokens.remove(token);
                    }
                    sendJson(exchange, 200, "null");
                    break;
                case "/2/files/list_folder":
                    listFolder(exchange, (String) readJson(exchange.getRequestBody()).get("path"));
                    break;
                case "/2/files/get_metadata":
                    getMetadata(exchange, (String) readJson(exchange.getRequestBody()).get("path"));
                    break;
                case "/2/files/download":
                    exchange.getRequestBody().readAllBytes();
                    download(exchange, (String) argument(exchange).get("path"));
                    break;
                case "/2/files/upload":
                    upload(exchange, argument(exchange));
                    break;
                default:
                    exchange.getRequestBody().readAllBytes();
                    sendText(exchange, 400, "Unknown API function: " + route);
            }
        } catch (RuntimeException e) {
            sendText(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, Object> argument(HttpExchange exchange) throws IOException {
        String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        return readJson(new java.io.ByteArrayInputStream(arg.getBytes(StandardCharsets.UTF_8)));
    }

    private void listFolder(HttpExchange exchange, String path) throws IOException {
        File folder = resolve(path);
        if (folder == null || !folder.isDirectory()) {
            sendPathError(exchange, folder == null ? "not_found" : "not_folder");
            return;
        }
        StringBuilder json = new StringBuilder("{\"entries\": [");
        File[] children = folder.listFiles();
        Arrays.sort(children);
        for (int i = 0; i < children.length; i++) {
            json.append(i == 0 ? "" : ", ").append(metadata(children[i]));
        }
        json.append("], \"cursor\": \"").append(UUID.randomUUID()).append("\", \"has_more\": false}");
        sendJson(exchange, 200, json.toString());
    }

    private void getMetadata(HttpExchange exchange, String path) throws IOException {
        File file = resolve(path);
        if (file == null || file.equals(root)) {
            sendPathError(exchange, "not_found");
            return;
        }
        sendJson(exchange, 200, metadata(file));
    }

    private void download(HttpExchange exchange, String path) throws IOException {
        File file = resolve(path);
        if (file == null || !file.isFile()) {
            sendPathError(exchange, file == null ? "not_found" : "not_file");
            return;
        }
        long length = file.length();
        long start = 0;
        // Only the start of the range is read; an end such as "bytes=0-99" is ignored and the body
        // always runs to the last byte of the file, where the real service stops the body at the
        // requested end byte.
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String from = range.substring(6, range.indexOf('-'));
            start = from.isEmpty() ? 0 : Long.parseLong(from);
            if (start >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                sendText(exchange, 416, "");
                return;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(file));
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(range != null ? 206 : 200, length - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private void upload(HttpExchange exchange, Map<String, Object> arg) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = (String) arg.get("path");
        int slash = path.lastIndexOf('/');
        // A parent folder that does not exist makes the upload fail with 409 malformed_path,
        // whereas the real service creates missing parent folders on upload.
        File folder = slash <= 0 ? root : resolve(path.substring(0, slash));
        if (folder == null || !folder.isDirectory()) {
            sendJson(exchange, 409, "{\"error_summary\": \"path/malformed_path/\", \"error\": {\".tag\": \"path\", \"reason\": {\".tag\": \"malformed_path\"}, \"upload_session_id\": \"none\"}}");
            return;
        }
        String name = path.substring(slash + 1);
        Object mode = arg.get("mode");
        if (mode instanceof Map) {
            mode = ((Map<?, ?>) mode).get(".tag");
        }
        boolean autorename = Boolean.TRUE.equals(arg.get("autorename"));
        File target = find(folder, name);
        // Only mode "overwrite" replaces an existing file; "update", which the real service checks
        // against the given rev, is handled here like "add", and client_modified, mute and
        // strict_conflict in the argument are ignored.
        if (target != null && !"overwrite".equals(mode)) {
            if (!autorename) {
                sendJson(exchange, 409, "{\"error_summary\": \"path/conflict/file/\", \"error\": {\".tag\": \"path\", \"reason\": {\".tag\": \"conflict\", \"conflict\": {\".tag\": \"file\"}}, \"upload_session_id\": \"none\"}}");
                return;
            }
            // "name (1).ext", "name (2).ext" ... as the service renames a taken name
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String extension = dot > 0 ? name.substring(dot) : "";
            for (int n = 1; target != null; n++) {
                name = base + " (" + n + ")" + extension;
                target = find(folder, name);
            }
        }
        if (target == null) {
            target = new File(folder, name);
        }
        Files.write(target.toPath(), body);
        sendJson(exchange, 200, metadata(target));
    }

    // ---- paths and metadata

    /** The file at a Dropbox path ("" or "/" is the root), matching names as the service does, without case. */
    private File resolve(String path) {
        File file = root;
        if (path == null) {
            return null;
        }
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            file = find(file, part);
            if (file == null) {
                return null;
            }
        }
        return file;
    }

    private static File find(File folder, String name) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.getName().equalsIgnoreCase(name)) {
                    return child;
                }
            }
        }
        return null;
    }

    private String displayPath(File file) {
        String rootPath = root.getAbsolutePath();
        return file.getAbsolutePath().substring(rootPath.length()).replace(File.separatorChar, '/');
    }

    private String metadata(File file) {
        String display = displayPath(file);
        // The id comes from a hash of the lower-cased path, so it changes when a file is renamed
        // or moved, unlike the real service's ids, which stay with the file.
        String id = "id:" + Integer.toHexString(display.toLowerCase(Locale.ROOT).hashCode());
        StringBuilder json = new StringBuilder("{\".tag\": \"").append(file.isDirectory() ? "folder" : "file").append("\"");
        json.append(", \"name\": ").append(quote(file.getName()));
        json.append(", \"id\": ").append(quote(id));
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Both timestamps are the file's own modification time, and no content_hash is
            // written, a field the real service includes in file metadata.
            String modified = format.format(new Date(file.lastModified()));
            json.append(", \"client_modified\": \"").append(modified).append("\"");
            json.append(", \"server_modified\": \"").append(modified).append("\"");
            json.append(", \"rev\": \"").append(String.format("%016x", file.lastModified() ^ file.length())).append("\"");
            json.append(", \"size\": ").append(file.length());
        }
        json.append(", \"path_lower\": ").append(quote(display.toLowerCase(Locale.ROOT)));
        json.append(", \"path_display\": ").append(quote(display));
        return json.append("}").toString();
    }

    // ---- JSON

    private void sendPathError(HttpExchange exchange, String reason) throws IOException {
        sendJson(exchange, 409, "{\"error_summary\": \"path/" + reason + "/\", \"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"" + reason + "\"}}}");
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }

    private static Map<String, Object> readJson(InputStream in) throws IOException {
        try (JsonParser parser = new JsonFactory().createParser(in)) {
            parser.nextToken();
            Object value = readValue(parser);
            @SuppressWarnings("unchecked")
            Map<String, Object> map = value instanceof Map ? (Map<String, Object>) value : new HashMap<>();
            return map;
        }
    }

    private static Object readValue(JsonParser parser) throws IOException {
        JsonToken token = parser.getCurrentToken();
        if (token == JsonToken.START_OBJECT) {
            Map<String, Object> map = new HashMap<>();
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.getCurrentName();
                parser.nextToken();
                map.put(name, readValue(parser));
            }
            return map;
        }
        if (token == JsonToken.START_ARRAY) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                list.add(readValue(parser));
            }
            return list;
        }
        if (token == JsonToken.VALUE_STRING) {
            return parser.getText();
        }
        if (token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE) {
            return parser.getBooleanValue();
        }
        if (token == JsonToken.VALUE_NUMBER_INT) {
            return parser.getLongValue();
        }
        return null;
    }
}
