/*
 * Stand-in for the service at https://service.example/api/v1/, for tests and the start command.
 * The licence part (activation/session, activation/confirm, device/heartbeat) always refuses.
 * The data part really stores apps, desktop cards, devices, shares, claim records and received
 * apps in memory for the run; it serves one customer (#1), numbers devices by bearer token and
 * lists uploads as approved at once. Releases are the APKs put in the folder -Dstub.data names.
 * Listens on 127.0.0.1:443 with the build's self-signed certificate (-Dstub.keystore).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Service implements HttpHandler {
    private static final String PREFIX = "/api/v1/";
    private static boolean started;

    private final Map<Long, JSONObject> apps = new LinkedHashMap<>();
    private final Map<Long, byte[]> files = new HashMap<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<Long, JSONObject> configs = new HashMap<>();
    private final Map<Long, JSONObject> shares = new LinkedHashMap<>();
    private final Map<Long, List<JSONObject>> records = new HashMap<>();
    /** Share ids in the order each device first claimed them. */
    private final Map<Long, Set<Long>> claims = new HashMap<>();
    private long nextApp = 1, nextShare = 1;

    static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    /** Starts once per JVM; a port already taken means another instance serves it. */
    public static synchronized void start() throws Exception {
        if (started) return;
        char[] pass = "stubstub".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { store.load(in, pass); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            server.createContext(PREFIX, new Service());
            server.setExecutor(Executors.newCachedThreadPool(run -> {
                Thread thread = new Thread(run, "service.example"); thread.setDaemon(true); return thread;
            }));
            server.start();
        } catch (BindException taken) {
            System.err.println("service.example: port 443 is taken; using the server already there");
        }
        started = true;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("service.example stand-in on https://127.0.0.1:443" + PREFIX);
        Thread.currentThread().join();
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) { reply = route(exchange, body); }
        } catch (Refusal refusal) {
            status = refusal.status; reply = new JSONObject(Map.of("error", refusal.getMessage()));
        } catch (Exception error) {
            status = 500; reply = new JSONObject(Map.of("error", "服务内部错误"));
        }
        if (reply instanceof byte[]) { sendFile(exchange, (byte[]) reply); return; }
        byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }

    /** Honours "Range: bytes=N-" with a 206 from N, otherwise sends the whole file. */
    private static void sendFile(HttpExchange exchange, byte[] file) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.matches("bytes=\\d+-")) from = Integer.parseInt(range.substring(6, range.length() - 1));
        if (from >= file.length) from = 0;
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (from > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, file.length - from);
        try (OutputStream out = exchange.getResponseBody()) { out.write(file, from, file.length - from); }
    }

    private Object route(HttpExchange exchange, byte[] raw) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) for (String pair : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        if (path.equals("activation/session") || path.equals("activation/confirm"))
            throw new Refusal(403, "激活码无效，或本机未获授权");
        if (path.equals("device/heartbeat")) throw new Refusal(401, "本机授权无效，请重新激活");
        if (path.equals("client/update")) return update(number(query.get("version")), number(query.get("sdk")));
        if (path.matches("client/releases/\\d+/download")) {
            File release = release(Long.parseLong(path.split("/")[2]));
            if (release == null) throw new Refusal(404, "没有这个版本");
            return Files.readAllBytes(release.toPath());
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) throw new Refusal(401, "请先激活本机");
        JSONObject device = device(auth.substring(7), exchange.getRequestHeaders().getFirst("User-Agent"));
        long deviceId = device.getLong("id");
        JSONObject body = raw.length > 0 && !path.equals("apps/upload") ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
        String[] parts = path.split("/");
        switch (method + " " + path) {
            case "GET apps": return items(new ArrayList<>(apps.values()));
            case "POST apps/upload": return upload(query.getOrDefault("title", ""), raw);
            case "GET desktop/config": return config(deviceId);
            case "PUT desktop/cards":
                configs.put(deviceId, new JSONObject().put("pins", body.optJSONArray("pins") == null ? new JSONArray() : body.getJSONArray("pins"))
                        .put("hidden", body.optJSONArray("hidden") == null ? new JSONArray() : body.getJSONArray("hidden"))
                        .put("compact", body.optBoolean("compact")));
                return config(deviceId);
            case "GET devices": return items(new ArrayList<>(devices.values()));
            case "POST shares": return createShare(body);
            case "GET shares/mine": return items(new ArrayList<>(shares.values()));
            case "GET received": {
                Set<Long> ids = new LinkedHashSet<>();
                for (long share : claims.getOrDefault(deviceId, new LinkedHashSet<>()))
                    if (shares.containsKey(share)) ids.addAll(appIds(shares.get(share)));
                return items(appsOf(ids));
            }
            case "POST share-codes/redeem": return redeem(body.optString("code"), deviceId);
        }
        if (method.equals("GET") && path.matches("apps/\\d+/download")) {
            byte[] file = files.get(Long.parseLong(parts[1]));
            if (file == null) throw new Refusal(404, "应用不存在");
            return file;
        }
        if (path.matches("share-codes/\\d+/(records|update)")) {
            JSONObject share = shares.get(Long.parseLong(parts[1]));
            if (share == null) throw new Refusal(404, "分享码不存在或已撤销");
            if (method.equals("GET") && parts[2].equals("records")) {
                List<JSONObject> list = new ArrayList<>(records.getOrDefault(share.getLong("id"), new ArrayList<>()));
                java.util.Collections.reverse(list);
                return items(list.subList(0, Math.min(200, list.size())));
            }
            if (method.equals("POST") && parts[2].equals("update")) return changeShare(share, body);
        }
        throw new Refusal(404, "接口不存在");
    }

    private JSONObject device(String token, String agent) throws Exception {
        JSONObject device = devices.get(token);
        if (device == null) {
            device = new JSONObject().put("id", devices.size() + 1).put("model", agent == null ? "" : agent)
                    .put("active", 1).put("sdk", 0);
            devices.put(token, device);
        }
        return device.put("last_seen", System.currentTimeMillis() / 1000);
    }

    private JSONObject config(long device) throws Exception {
        JSONObject config = configs.get(device);
        return config != null ? new JSONObject(config.toString())
                : new JSONObject().put("pins", new JSONArray()).put("hidden", new JSONArray()).put("compact", false);
    }

    private static JSONObject items(List<JSONObject> list) throws Exception {
        return new JSONObject().put("items", new JSONArray(list));
    }

    private static long number(String value) {
        return value == null || !value.matches("\\d{1,9}") ? 0 : Long.parseLong(value);
    }

    private JSONObject upload(String title, byte[] apk) throws Exception {
        if (title.trim().isEmpty()) throw new Refusal(400, "请填写应用名称");
        JSONObject manifest = manifest(apk);
        if (manifest == null || manifest.optString("package").isEmpty()) throw new Refusal(400, "不是完整的 APK");
        long id = nextApp++;
        JSONObject item = new JSONObject().put("id", id).put("title", title.trim())
                .put("package_name", manifest.getString("package")).put("version_name", manifest.optString("versionName"))
                .put("version_code", manifest.optLong("versionCode")).put("min_sdk", manifest.optInt("minSdkVersion", 1))
                .put("sha256", sha256(apk)).put("bytes", apk.length).put("active", 1);
        apps.put(id, item);
        files.put(id, apk);
        return item;
    }

    private List<JSONObject> appsOf(Iterable<Long> ids) {
        List<JSONObject> list = new ArrayList<>();
        for (long id : ids) if (apps.containsKey(id)) list.add(apps.get(id));
        return list;
    }

    private static List<Long> appIds(JSONObject share) {
        List<Long> ids = new ArrayList<>();
        for (String id : share.optString("app_ids").split(",")) if (!id.isEmpty()) ids.add(Long.parseLong(id));
        return ids;
    }

    /** Checks 1 to 50 approved app ids and returns them joined by commas. */
    private String checkApps(JSONArray ids) throws Refusal {
        if (ids == null || ids.length() == 0 || ids.length() > 50) throw new Refusal(400, "请选择 1 到 50 个应用");
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject app = apps.get(ids.optLong(i));
            if (app == null || app.optInt("active") != 1) throw new Refusal(400, "所选应用未上架");
            joined.append(i == 0 ? "" : ",").append(ids.optLong(i));
        }
        return joined.toString();
    }

    /** Codes are 6 to 12 letters or digits, kept upper case and unique. */
    private String checkCode(String code, JSONObject self) throws Refusal {
        if (!code.matches("[A-Za-z0-9]{6,12}")) throw new Refusal(400, "分享码须为 6 至 12 位数字或字母");
        String upper = code.toUpperCase(Locale.US);
        for (JSONObject share : shares.values())
            if (share != self && share.optString("code").equals(upper)) throw new Refusal(409, "分享码已被使用");
        return upper;
    }

    private static long expires(long days) {
        return days > 0 ? System.currentTimeMillis() / 1000 + days * 86400 : 0;
    }

    private JSONObject createShare(JSONObject body) throws Exception {
        String apps = checkApps(body.optJSONArray("apps"));
        String code = body.optString("code");
        if (code.isEmpty()) {
            String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            SecureRandom random = new SecureRandom();
            do {
                StringBuilder made = new StringBuilder();
                for (int i = 0; i < 8; i++) made.append(letters.charAt(random.nextInt(letters.length())));
                code = made.toString();
            } while (taken(code));
        }
        long id = nextShare++;
        JSONObject share = new JSONObject().put("id", id).put("code", checkCode(code, null))
                .put("title", body.optString("title").isEmpty() ? "分享 #" + id : body.optString("title"))
                .put("app_ids", apps).put("active", 1).put("allowed", 1).put("uses", 0)
                .put("use_limit", Math.max(0, body.optInt("limit"))).put("expires", expires(body.optLong("days")))
                .put("target_id", Math.max(0, body.optLong("target")));
        shares.put(id, share);
        return share;
    }

    private boolean taken(String code) {
        for (JSONObject share : shares.values()) if (share.optString("code").equals(code)) return true;
        return false;
    }

    private JSONObject changeShare(JSONObject share, JSONObject body) throws Exception {
        if (body.optBoolean("revoke")) {
            shares.remove(share.getLong("id"));
            return new JSONObject().put("revoked", true);
        }
        if (body.has("apps")) share.put("app_ids", checkApps(body.optJSONArray("apps")));
        if (body.has("code")) share.put("code", checkCode(body.optString("code"), share));
        if (body.has("active")) share.put("active", body.optBoolean("active") ? 1 : 0);
        if (body.has("limit")) share.put("use_limit", Math.max(0, body.optInt("limit")));
        if (body.has("days")) share.put("expires", expires(body.optLong("days")));
        return share;
    }

    private JSONObject redeem(String code, long device) throws Exception {
        JSONObject share = null;
        for (JSONObject item : shares.values()) if (item.optString("code").equalsIgnoreCase(code)) share = item;
        if (share == null) throw new Refusal(404, "分享码不存在或已撤销");
        if (share.optInt("allowed") == 0) throw new Refusal(403, "该分享已被管理员停用");
        if (share.optInt("active") == 0) throw new Refusal(403, "该分享已暂停");
        long expires = share.optLong("expires");
        if (expires > 0 && expires <= System.currentTimeMillis() / 1000) throw new Refusal(410, "分享码已过期");
        if (share.optLong("target_id") != 0 && share.optLong("target_id") != 1) throw new Refusal(403, "此分享仅限指定客户领取");
        Set<Long> claimed = claims.computeIfAbsent(device, key -> new LinkedHashSet<>());
        long id = share.getLong("id");
        if (!claimed.contains(id)) {
            if (share.optInt("use_limit") > 0 && share.optInt("uses") >= share.optInt("use_limit"))
                throw new Refusal(403, "领取次数已用完");
            claimed.add(id);
            share.put("uses", share.optInt("uses") + 1);
            records.computeIfAbsent(id, key -> new ArrayList<>()).add(new JSONObject().put("device_id", device)
                    .put("customer_id", 1).put("claimed_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
        }
        return items(appsOf(appIds(share)));
    }

    /** The newest release in the data folder above the client's version that its SDK can run. */
    private JSONObject update(long version, long sdk) throws Exception {
        JSONObject best = null;
        File[] list = new File(System.getProperty("stub.data", "")).listFiles((dir, name) -> name.endsWith(".apk"));
        if (list != null) for (File file : list) {
            JSONObject manifest = manifest(Files.readAllBytes(file.toPath()));
            if (manifest == null || manifest.optLong("versionCode") <= version || manifest.optInt("minSdkVersion", 1) > sdk) continue;
            if (best != null && best.getLong("version_code") >= manifest.optLong("versionCode")) continue;
            File notes = new File(file.getPath().replaceAll("\\.apk$", ".txt"));
            best = new JSONObject().put("id", manifest.optLong("versionCode")).put("version_code", manifest.optLong("versionCode"))
                    .put("version_name", manifest.optString("versionName")).put("bytes", file.length())
                    .put("sha256", sha256(Files.readAllBytes(file.toPath())))
                    .put("notes", notes.isFile() ? new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8) : "");
        }
        return best == null ? new JSONObject() : new JSONObject().put("release", best);
    }

    private static File release(long versionCode) throws Exception {
        File[] list = new File(System.getProperty("stub.data", "")).listFiles((dir, name) -> name.endsWith(".apk"));
        if (list != null) for (File file : list) {
            JSONObject manifest = manifest(Files.readAllBytes(file.toPath()));
            if (manifest != null && manifest.optLong("versionCode") == versionCode) return file;
        }
        return null;
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Reads package, versionCode, versionName and minSdkVersion from the binary AndroidManifest.xml
     * of an APK; null when the archive holds none.
     */
    static JSONObject manifest(byte[] apk) throws Exception {
        byte[] xml = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(apk))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                if (entry.getName().equals("AndroidManifest.xml")) xml = zip.readAllBytes();
        } catch (IOException broken) { return null; }
        if (xml == null) return null;
        ByteBuffer in = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
        List<String> strings = new ArrayList<>();
        JSONObject found = new JSONObject();
        for (int chunk = 8; chunk + 8 <= xml.length; chunk += in.getInt(chunk + 4)) {
            int type = in.getShort(chunk) & 0xffff;
            if (type == 0x0001) {
                int count = in.getInt(chunk + 8), start = chunk + in.getInt(chunk + 20);
                boolean utf8 = (in.getInt(chunk + 16) & 0x100) != 0;
                for (int i = 0; i < count; i++) {
                    int at = start + in.getInt(chunk + 28 + i * 4);
                    if (utf8) {
                        at += (xml[at] & 0x80) != 0 ? 2 : 1;
                        int length = xml[at] & 0x7f;
                        if ((xml[at] & 0x80) != 0) length = (length << 8) | (xml[++at] & 0xff);
                        strings.add(new String(xml, at + 1, length, StandardCharsets.UTF_8));
                    } else {
                        int length = in.getShort(at) & 0xffff;
                        if ((length & 0x8000) != 0) { length = ((length & 0x7fff) << 16) | (in.getShort(at + 2) & 0xffff); at += 2; }
                        strings.add(new String(xml, at + 2, length * 2, StandardCharsets.UTF_16LE));
                    }
                }
            } else if (type == 0x0102) {
                int attributes = chunk + 16 + (in.getShort(chunk + 24) & 0xffff);
                int size = in.getShort(chunk + 26) & 0xffff, count = in.getShort(chunk + 28) & 0xffff;
                for (int i = 0; i < count; i++) {
                    int at = attributes + i * size;
                    String name = strings.get(in.getInt(at + 4));
                    int raw = in.getInt(at + 8), dataType = xml[at + 15] & 0xff, data = in.getInt(at + 16);
                    if (!found.has(name)) found.put(name, dataType == 0x03 ? strings.get(data) : raw >= 0 ? strings.get(raw) : data);
                }
            }
        }
        return found;
    }
}
