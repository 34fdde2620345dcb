package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's API server, on this machine. It answers the paths of the ServerApi
 * classes: the server list (GET for app types 101, 103, 105 and 107, POST for 102), activate (a
 * known device_id gets its user back) and the user status, and the order check at VipFeature's
 * BUY path, which grants VIP for the product's period in the data file's "products". Every
 * request carries a nonce and the X-Auth-Token made from it with the data file's "auth_key"; a
 * wrong token is answered 403. The server list is built from the data file's servers for the
 * request's app type and country; the festival and its "ext" servers only go to the festival's
 * countries.
 * Start: ApiServer [port ...] (default 8790), data from stubs/apiserver/servers.json.
 */
public class ApiServer implements HttpHandler {
    public static final String DEFAULT_DATA = "stubs/apiserver/servers.json";

    private static final Map<String, Integer> LIST_PATHS = new HashMap<>();
    private static final List<String> ACTIVATE_PATHS = Arrays.asList("/activate/", "/v2/activate/", "/v3/activate/", "/ext/activate/");
    private static final String BUY_PATH = "/v3/service/buy/";
    private static final List<String> STATUS_PATHS = Arrays.asList("/v3/query/data/remains/", "/v3/user/status/", "/user/status/");

    static {
        LIST_PATHS.put("/query/servers_list_opt/", 101);
        LIST_PATHS.put("/v1/servers/list/", 102);
        LIST_PATHS.put("/v3/query/servers_list/", 103);
        LIST_PATHS.put("/ext/query/servers_list/", 105);
    }

    private final JSONObject data;
    private final List<HttpServer> servers = new ArrayList<>();
    private final Map<Integer, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Random random = new Random();
    private int nextUserId = 1000;

    public ApiServer(JSONObject data) {
        this.data = data;
    }

    public static JSONObject loadData(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer(loadData(new File(DEFAULT_DATA)));
        int[] ports = new int[Math.max(1, args.length)];
        ports[0] = 8790;
        for (int i = 0; i < args.length; i++) ports[i] = Integer.parseInt(args[i]);
        server.start(ports);
        System.out.println("API server stand-in listening on 127.0.0.1 ports " + Arrays.toString(ports));
    }

    public void start(int... ports) throws IOException {
        for (int port : ports) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this);
            server.start();
            servers.add(server);
        }
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            JSONObject request = post ? new JSONObject(read(exchange.getRequestBody())) : query(exchange.getRequestURI().getRawQuery());
            if (!token(request.optString("nonce")).equals(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
                code = 403;
                answer = new JSONObject().put("error", "bad token");
            } else if (LIST_PATHS.containsKey(path)) {
                answer = serverList(post ? request.optInt("app_type") : LIST_PATHS.get(path), request.optString("country"));
            } else if (ACTIVATE_PATHS.contains(path)) {
                answer = activate(request.optString("device_id", null));
            } else if (BUY_PATH.equals(path) && isUser(request)) {
                answer = buy(users.get(request.optInt("user_id")), request);
            } else if (STATUS_PATHS.contains(path) && isUser(request)) {
                answer = status(users.get(request.optInt("user_id")));
            } else {
                code = STATUS_PATHS.contains(path) || BUY_PATH.equals(path) ? 403 : 404;
                answer = new JSONObject().put("error", path);
            }
        } catch (Exception e) {
            code = 400;
            answer = new JSONObject();
        }
        respond(exchange, code, answer.toString());
    }

    /**
     * The servers for the app type (all when a server names no "app_types"), "preferred" in the
     * user's country; "ext" servers and the festival name only for the festival's countries.
     */
    JSONObject serverList(int appType, String country) throws JSONException {
        JSONObject festival = data.optJSONObject("festival");
        boolean inFestival = festival != null && contains(festival.optJSONArray("countries"), country);
        JSONArray list = new JSONArray();
        JSONArray all = data.getJSONArray("servers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject server = new JSONObject(all.getJSONObject(i).toString());
            JSONArray appTypes = (JSONArray) server.remove("app_types");
            if (appTypes != null && !contains(appTypes, appType)) continue;
            if ("ext".equals(server.optString("type")) && !inFestival) continue;
            server.put("preferred", country.equalsIgnoreCase(server.optString("country")));
            list.put(server);
        }
        JSONObject answer = new JSONObject().put("servers", list).put("country", country);
        if (inFestival) answer.put("festival", festival.getString("name"));
        return answer;
    }

    /**
     * A device it has seen gets its user back, with their VIP state; any other gets a new user.
     */
    JSONObject activate(String deviceId) throws JSONException {
        if (devices.containsKey(deviceId)) return devices.get(deviceId);
        int userId = nextUserId++;
        JSONObject user = new JSONObject().put("uid", userId).put("user_id", userId)
                .put("token", Long.toHexString(random.nextLong()))
                .put("activated_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        users.put(userId, user);
        if (deviceId != null) devices.put(deviceId, user);
        return user;
    }

    /**
     * A known product's order makes the user VIP from now for its days.
     */
    JSONObject buy(JSONObject user, JSONObject order) throws JSONException {
        JSONObject product = data.getJSONObject("products").optJSONObject(order.optString("sku"));
        if (product == null) return new JSONObject().put("verified", false);
        long now = System.currentTimeMillis();
        user.put("sku", order.getString("sku")).put("start_time", now)
                .put("expire_time", now + product.getLong("days") * 24 * 3600000L)
                .put("is_trial", product.optBoolean("trial")).put("auto_renew", order.optBoolean("auto_renew"));
        return new JSONObject().put("verified", true).put("expire_time", user.getLong("expire_time"));
    }

    private boolean isUser(JSONObject request) {
        JSONObject user = users.get(request.optInt("user_id"));
        return user != null && user.optString("token").equals(request.optString("token"));
    }

    /**
     * The user's VIP state now: VIP while a granted period lasts.
     */
    JSONObject status(JSONObject user) throws JSONException {
        long now = System.currentTimeMillis();
        long expire = user.optLong("expire_time");
        return new JSONObject().put("is_vip", expire > now).put("sku", user.optString("sku", null))
                .put("start_time", user.optLong("start_time")).put("expire_time", expire)
                .put("current_time", now).put("remaining", Math.max(0, (expire - now) / 1000))
                .put("is_trial", user.optBoolean("is_trial")).put("auto_renew", user.optBoolean("auto_renew"))
                .put("is_subscribed", expire > now);
    }

    String token(String nonce) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(data.getString("auth_key").getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder token = new StringBuilder();
        for (byte b : mac.doFinal(nonce.getBytes("UTF-8"))) token.append(String.format(Locale.US, "%02x", b));
        return token.toString();
    }

    private static boolean contains(JSONArray array, Object value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (String.valueOf(value).equalsIgnoreCase(array.optString(i))) return true;
        }
        return false;
    }

    private static JSONObject query(String rawQuery) throws Exception {
        JSONObject params = new JSONObject();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (encoding != null && encoding.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(bytes);
            gzip.close();
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
