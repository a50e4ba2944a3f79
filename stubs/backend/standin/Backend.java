/*
 * handle logs each URI, then picks a reply by testing the path in a fixed order: check.txt,
 * storage png, other storage files, get-storage.php, /config, /default-info, then the REST calls.
 * Any other path gets a 404. Ringtone data comes from a catalogue read once from ringtones.txt
 * when the backend is built.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's servers (config, API, storage, notifications, origin storage, Remote
 * Config): one JDK HTTP server on a loopback port, with its data in stubs/backend/data. The app
 * reaches it through Java's proxy setting (http.proxyHost/http.proxyPort), so its own addresses
 * stay as written and no request leaves the machine. Every request is recorded.
 */
public class Backend implements HttpHandler {
    private static final Path DATA = Paths.get("stubs/backend/data");
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final List<String[]> catalogue = new ArrayList<>();
    private final List<URI> received = Collections.synchronizedList(new ArrayList<URI>());

    private Backend() throws IOException {
        for (String line : Files.readAllLines(DATA.resolve("ringtones.txt"))) {
            if (!line.startsWith("#")) {
                // id, name, category, added, downloads, likes, path
                catalogue.add(line.split("\\|"));
            }
        }
        // Port 0 lets the system pick a free port, and up() reads that port back for the proxy
        // setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    private static Backend running;

    /**
     * Starts the backend once, points the app's http requests at it and forgets the requests
     * recorded so far.
     */
    public static synchronized Backend up() throws IOException {
        if (running == null) {
            running = new Backend();
        }
        running.received.clear();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(running.server.getAddress().getPort()));
        return running;
    }

    /**
     * Points the app's http requests at a loopback port where nothing listens: every server is
     * down.
     */
    public static void down() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * The query parameters of each recorded request whose path holds pathPart, oldest first.
     */
    public List<Map<String, String>> requests(String pathPart) {
        List<Map<String, String>> result = new ArrayList<>();
        synchronized (received) {
            for (URI uri : received) {
                if (uri.getRawPath().contains(pathPart)) {
                    result.add(query(uri));
                }
            }
        }
        return result;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        received.add(uri);
        String path = uri.getRawPath();
        Map<String, String> query = query(uri);
        byte[] body;
        String type = "application/json";
        if (path.endsWith("/check.txt")) {
            body = "ok".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        } else if (path.contains("/ringstorage/") && path.endsWith(".png")) {
            body = icon(path.hashCode());
            type = "image/png";
        } else if (path.contains("/ringstorage/")) {
            body = mp3(path);
            type = "audio/mpeg";
        } else if (path.endsWith("/get-storage.php")) {
            body = read("origin-storage.json");
        } else if (path.equals("/config")) {
            body = GSON.toJson(remoteConfig()).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/default-info")) {
            body = GSON.toJson(defaultInfo()).getBytes(StandardCharsets.UTF_8);
        } else if (path.contains("/rest/")) {
            // The six characters of "/rest/" are skipped, so /minringtone/rest/ringtones gives the
            // call "ringtones".
            body = GSON.toJson(data(api(path.substring(path.indexOf("/rest/") + 6), query)))
                    .getBytes(StandardCharsets.UTF_8);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JsonArray api(String call, Map<String, String> query) throws IOException {
        JsonArray answer = new JsonArray();
        if (call.equals("ringtones") || call.equals("suggestion")) {
            List<String[]> found = new ArrayList<>();
            if (query.containsKey("cat")) {
                for (String[] ring : catalogue) {
                    if (ring[2].equals(query.get("cat"))) {
                        found.add(ring);
                    }
                }
                sort(found, 3);
            } else {
                String q = query.get("q").toLowerCase();
                for (String[] ring : catalogue) {
                    if (ring[1].toLowerCase().contains(q)) {
                        found.add(ring);
                    }
                }
            }
            // Pages by offset and limit: with 25 matches, offset 20 and limit 10, end is min(25,
            // 30) = 25 and rows 20 to 24 are sent.
            int offset = Integer.parseInt(query.get("offset"));
            int end = Math.min(found.size(), offset + Integer.parseInt(query.get("limit")));
            for (int i = offset; i < end; i++) {
                answer.add(ringtone(found.get(i)));
            }
        } else if (call.equals("ringtopnew") || call.equals("ringtopdown")) {
            List<String[]> found = new ArrayList<>(catalogue);
            sort(found, call.equals("ringtopnew") ? 3 : 4);
            for (String[] ring : found.subList(0, Math.min(20, found.size()))) {
                answer.add(ringtone(ring));
            }
        } else if (call.equals("categories")) {
            for (String line : Files.readAllLines(DATA.resolve("categories.txt"))) {
                if (!line.startsWith("#")) {
                    JsonObject category = new JsonObject();
                    category.addProperty("id", line.split("\\|")[0]);
                    category.addProperty("name", line.split("\\|")[1]);
                    answer.add(category);
                }
            }
        } else if (call.equals("statistic")) {
            JsonObject keywords = new JsonObject();
            keywords.addProperty("keyword", new String(read("keywords.txt"), StandardCharsets.UTF_8).trim());
            answer.add(keywords);
        } else if (call.equals("apps")) {
            answer = JsonParser.parseString(new String(read("apps.json"), StandardCharsets.UTF_8)).getAsJsonArray();
        } else if (call.equals("notifies")) {
            List<String> sent = Arrays.asList(query.get("sentid").split(","));
            for (JsonElement item : JsonParser.parseString(new String(read("notifies.json"),
                    StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject notify = item.getAsJsonObject();
                if (notify.get("type").getAsString().equals(query.get("type"))
                        && !sent.contains(notify.get("id").getAsString())) {
                    answer.add(notify);
                }
            }
        }
        // clickadvertis, feedback, like, requirering and download are only recorded.
        return answer;
    }

    /**
     * Highest first: newest by the date in column 3, or most by the count in column 4
     * (downloads) or 5 (likes).
     */
    private static void sort(List<String[]> rings, final int column) {
        Collections.sort(rings, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                if (column == 3) {
                    return b[3].compareTo(a[3]);
                }
                return Integer.compare(Integer.parseInt(b[column]), Integer.parseInt(a[column]));
            }
        });
    }

    private static JsonObject ringtone(String[] ring) {
        JsonObject json = new JsonObject();
        json.addProperty("id", ring[0]);
        json.addProperty("name", ring[1]);
        json.addProperty("url", ring[6]);
        json.addProperty("countDown", ring[4]);
        json.addProperty("like", ring[5]);
        return json;
    }

    private static JsonObject data(JsonArray items) {
        JsonObject json = new JsonObject();
        json.add("data", items);
        return json;
    }

    /**
     * JsonSetting of the default list: three header rows, then the twelve most liked ringtones.
     */
    private JsonObject defaultInfo() {
        JsonArray rings = new JsonArray();
        for (String header : new String[]{"Search trends", "topnew", "topdown"}) {
            JsonObject ring = new JsonObject();
            ring.addProperty("id", "");
            ring.addProperty("name", header);
            ring.addProperty("path", "");
            rings.add(ring);
        }
        List<String[]> liked = new ArrayList<>(catalogue);
        sort(liked, 5);
        for (String[] top : liked.subList(0, 12)) {
            JsonObject ring = new JsonObject();
            ring.addProperty("id", top[0]);
            ring.addProperty("name", top[1]);
            ring.addProperty("path", top[6]);
            rings.add(ring);
        }
        JsonObject setting = new JsonObject();
        setting.addProperty("country", "ot");
        setting.addProperty("pageId", "1");
        setting.add("ringtones", rings);
        JsonArray serverInfo = new JsonArray();
        serverInfo.add(setting);
        JsonObject json = new JsonObject();
        json.add("ServerInfo", serverInfo);
        return json;
    }

    /**
     * Remote Config values: the app's configuration and its default list, each a JSON string.
     */
    private Map<String, String> remoteConfig() throws IOException {
        JsonObject configs = new JsonObject();
        configs.add("ServerInfo", new JsonArray());
        configs.add("commonInfo", JsonParser.parseString(new String(read("common.json"), StandardCharsets.UTF_8)));
        Map<String, String> values = new LinkedHashMap<>();
        values.put("configs_com_pelvoria_popular_ringtones", GSON.toJson(configs));
        values.put("default_data_com_pelvoria_popular_ringtones", GSON.toJson(defaultInfo()));
        return values;
    }

    private static byte[] read(String name) throws IOException {
        return Files.readAllBytes(DATA.resolve(name));
    }

    /**
     * A small mp3 placeholder: an ID3 header, then silent MPEG frames named after the path.
     */
    private static byte[] mp3(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0}, 0, 10);
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        for (int i = 0; i < 8; i++) {
            out.write(frame, 0, frame.length);
        }
        byte[] name = path.getBytes(StandardCharsets.UTF_8);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    /**
     * A 48 px app icon of one colour taken from the path.
     */
    private static byte[] icon(int seed) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                // OR with 0x404040 after AND with 0xBFBFBF sets bit 6 in every channel, so each
                // channel stays between 0x40 and 0xFF; a seed of 0 gives 0x404040.
                image.setRGB(x, y, 0x404040 | (seed & 0xBFBFBF));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new LinkedHashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                // A pair with no '=' maps its name to "", and for a repeated name the last value
                // wins.
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
