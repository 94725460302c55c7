package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's web API at https://service.example/api/ (pointed at 127.0.0.1 by the JVM's
 * hosts file). It keeps what the app sends per account in memory, gives out server ids and
 * date_edit stamps, answers the get_* calls with what it holds newer than the last_edit the app
 * sends, and stores uploads. Content only the server owns comes from the files in data/.
 */
public final class ApiServer {
    private static ApiServer instance;

    private final String dataDir;
    private final Map<String, List<JSONObject>> tables = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private long lastStamp;
    private int lastId = 1000;

    private HttpsServer server;

    private final ChatApi chat;

    private ApiServer(String dataDir) throws JSONException {
        this.dataDir = dataDir;
        chat = new ChatApi(this, new JSONArray(read("chat.json")));
    }

    boolean isAdmin(String account) throws JSONException {
        return new JSONObject(read("accounts.json")).getJSONArray("admins").toString().contains("\"" + account + "\"");
    }

    /**
     * Starts the server once per JVM; it stops with the JVM. Each Robolectric sandbox (one per
     * graphics mode) has its own copy of this class: the one that starts last takes the port over,
     * beginning with nothing kept.
     */
    public static synchronized ApiServer start() throws Exception {
        Object running = System.getProperties().get("api.server");
        if (instance == null || running != instance.server) {
            if (running != null)
                ((HttpsServer) running).stop(0);
            instance = new ApiServer(System.getProperty("api.data", "stubs/server/data") + "/");
            instance.listen(System.getProperty("api.keystore", "target/server.p12"));
            System.getProperties().put("api.server", instance.server);
        }
        return instance;
    }

    private void listen(String keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "api-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Stops the server, as when it is unreachable; the next start() begins with nothing kept. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            System.getProperties().remove("api.server");
            instance = null;
        }
    }

    /** Rows the server keeps for an account, e.g. what the app uploaded. */
    public List<JSONObject> rows(String account, String table) {
        return tables.computeIfAbsent(account + "/" + table, k -> new ArrayList<>());
    }

    synchronized String stamp() {
        lastStamp = Math.max(System.currentTimeMillis() / 1000 * 1000, lastStamp + 1000);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastStamp));
    }

    synchronized String nextId() {
        return Integer.toString(++lastId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        Object reply;
        try {
            if (!path.startsWith("/api/")) {
                reply = null;
            } else if (path.endsWith("/upload_file.php")) {
                reply = upload(path.substring(5, path.lastIndexOf('/')), q, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else if (path.endsWith(".php")) {
                reply = call(path.substring(5, path.length() - 4), q);
            } else {
                String name = path.substring(5);
                reply = files.containsKey(name) ? files.get(name) : Files.exists(Paths.get(dataDir + name)) ? Files.readAllBytes(Paths.get(dataDir + name)) : null;
            }
        } catch (JSONException e) {
            reply = "";
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "image/jpeg" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object call(String name, Map<String, String> q) throws JSONException, IOException {
        String account = q.getOrDefault("account", "");
        String lastEdit = q.getOrDefault("last_edit", "");
        chat.touch(account);
        switch (name) {
            case "reg_baby":
                return register(account, "children", q, "name", "birthday", "sex", "del");
            case "get_children":
                return newer(rows(account, "children"), lastEdit);
            case "reg_note":
                return register(account, "notes", q, "id_children", "date", "description", "is_remind", "del");
            case "get_notes":
                return newer(rows(account, "notes"), lastEdit);
            case "reg_event":
                return register(account, "events", q, "id_children", "date", "action", "description", "del",
                        "is_checked", "id_group", "id_template");
            case "get_events":
                return newer(rows(account, "events"), lastEdit);
            case "reg_tooth":
                q.put("id_tooth", q.get("id"));
                return register(account, "teeth", q, "id_children", "id_tooth", "date", "description", "del");
            case "get_teeth":
                return newer(rows(account, "teeth"), lastEdit);
            case "reg_rate":
                return register(account, "rates", q, "id_children", "data", "rost", "ves", "head", "body", "del");
            case "get_rates":
                return newer(rows(account, "rates"), lastEdit);
            case "reg_photo":
                return register(account, "photos", q, "id_children", "date", "description", "is_main", "del");
            case "get_photos":
                return newer(rows(account, "photos"), lastEdit);
            case "reg_vaccination":
                return registerVaccination(account, q);
            case "get_vaccinations":
                return new JSONObject()
                        .put("vaccinations", newer(owned("vaccinations.json", null, q.get("locale")), lastEdit))
                        .put("vaccinations_users", newer(rows(account, "vaccinations_users"), q.getOrDefault("last_edit_user", "")));
            case "get_events_my":
                return new JSONObject()
                        .put("events_groups", newer(owned("events.json", "events_groups", q.get("locale")), q.getOrDefault("last_edit_groups", "")))
                        .put("events_templates", newer(owned("events.json", "events_templates", q.get("locale")), q.getOrDefault("last_edit_templates", "")));
            case "get_posts":
                return newer(owned("posts.json", null, null), lastEdit);
            case "get_norms":
                return new JSONObject()
                        .put("norms_groups", newer(owned("norms.json", "norms_groups", null), q.getOrDefault("last_edit_groups", "")))
                        .put("norms", newer(owned("norms.json", "norms", null), q.getOrDefault("last_edit_norms", "")));
            case "get_payed":
                return flags(account).put("is_banned", chat.isBanned(account) ? "1" : "0");
            case "set_payed":
                flags(account).put("1".equals(q.get("version")) ? "is_payed" : "is_payed2", q.getOrDefault("is_payed", "0"));
                return success();
            case "push_activity":
            case "reg_device":
                rows(account, name).add(new JSONObject(q));
                return success();
            default:
                return chat.call(name, q, "https://service.example/api/");
        }
    }

    /**
     * Creates the row, or updates the one whose server id the app sends, and answers with the
     * app's own id, the server id and the new date_edit.
     */
    private JSONObject register(String account, String table, Map<String, String> q, String... fields) throws JSONException {
        JSONObject row = find(rows(account, table), "id", q.getOrDefault("id_server", ""));
        if (row == null) {
            row = new JSONObject().put("id", nextId());
            rows(account, table).add(row);
        }
        for (String field : fields) {
            row.put(field, q.getOrDefault(field, ""));
        }
        row.put("date_edit", stamp());
        return new JSONObject().put("id", q.getOrDefault("id", "")).put("id_server", row.getString("id"))
                .put("date_edit", row.getString("date_edit"));
    }

    /** A child's vaccination dates, kept per vaccination and the child's server id. */
    private JSONObject registerVaccination(String account, Map<String, String> q) throws JSONException {
        JSONObject row = null;
        for (JSONObject r : rows(account, "vaccinations_users")) {
            if (r.getString("id_vaccination").equals(q.get("id_vaccination")) && r.getString("id_children").equals(q.get("id_children_server")))
                row = r;
        }
        if (row == null) {
            row = new JSONObject().put("id_vaccination", q.get("id_vaccination")).put("id_children", q.get("id_children_server"));
            rows(account, "vaccinations_users").add(row);
        }
        row.put("date_plan", q.getOrDefault("date_plan", "")).put("date_fact", q.getOrDefault("date_fact", ""))
                .put("del", q.getOrDefault("del", "0")).put("date_edit", stamp());
        return new JSONObject().put("id_vaccination", q.get("id_vaccination")).put("id_children", q.get("id_children"))
                .put("date_edit", row.getString("date_edit"));
    }

    /** Stores an uploaded file; a diary photo also becomes a row of the account's photos. */
    private Object upload(String dir, Map<String, String> q, String contentType, byte[] body) throws JSONException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("name=\"uploaded_file\"");
        if (start < 0)
            return "";
        int nameStart = text.indexOf("filename=\"", start) + 10;
        String fileName = text.substring(nameStart, text.indexOf('"', nameStart));
        int dataStart = text.indexOf("\r\n\r\n", start) + 4;
        byte[] data = text.substring(dataStart, text.indexOf("\r\n" + boundary, dataStart)).getBytes(StandardCharsets.ISO_8859_1);
        if (dir.equals("images/diary_photos")) {
            String account = q.getOrDefault("account", "");
            JSONObject row = new JSONObject().put("id", nextId()).put("id_children", q.getOrDefault("id_children", ""))
                    .put("date", q.getOrDefault("date", "")).put("description", q.getOrDefault("description", ""))
                    .put("is_main", q.getOrDefault("is_main", "0")).put("del", "0").put("date_edit", stamp());
            rows(account, "photos").add(row);
            fileName = row.getString("id") + ".jpg";
            files.put(dir + "/" + fileName, data);
            return new JSONObject().put("id", q.getOrDefault("id", "")).put("id_server", row.getString("id"))
                    .put("date_edit", row.getString("date_edit"));
        }
        return chat.upload(dir, q, fileName, data, files);
    }

    JSONObject flags(String account) throws JSONException {
        List<JSONObject> list = rows(account, "flags");
        if (list.isEmpty()) {
            JSONObject accounts = new JSONObject(read("accounts.json"));
            list.add(new JSONObject().put("is_payed", "0").put("is_payed2", "0").put("is_banned", "0")
                    .put("is_admin", accounts.getJSONArray("admins").toString().contains("\"" + account + "\"") ? "1" : "0")
                    .put("is_moderator", accounts.getJSONArray("moderators").toString().contains("\"" + account + "\"") ? "1" : "0"));
        }
        return list.get(0);
    }

    /** Server-owned rows from a data file (an array, or the array under key), in one language. */
    private JSONArray owned(String file, String key, String lang) throws JSONException, IOException {
        String text = read(file);
        JSONArray all = key == null ? new JSONArray(text) : new JSONObject(text).getJSONArray(key);
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            if (lang == null || lang.equals(row.optString("lang", lang)))
                result.put(row.put("del", row.optString("del", "0")).put("date_edit", row.optString("date_edit", "2017-01-01 00:00:00")));
        }
        return result;
    }

    private JSONArray newer(List<JSONObject> rows, String lastEdit) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject row : rows)
            array.put(row);
        return newer(array, lastEdit);
    }

    private JSONArray newer(JSONArray rows, String lastEdit) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("date_edit").compareTo(lastEdit) > 0)
                result.put(rows.getJSONObject(i));
        }
        return result;
    }

    private static JSONObject find(List<JSONObject> rows, String key, String value) {
        for (JSONObject row : rows) {
            if (value.equals(row.optString(key)))
                return row;
        }
        return null;
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("success", "true");
    }

    private String read(String file) {
        try {
            return new String(Files.readAllBytes(Paths.get(dataDir + file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null)
            return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
