/*
 * Stand-in for the game's servers, which this project cannot have: one small HTTPS server on this
 * machine (port 9090; a hosts file points the servers' names here; its certificate and key are
 * stubs/servers.p12, made with keytool, which the tests' JVM also trusts) that serves the anti-addiction
 * report (/wlc/addiction.php), the online parameters (/param), the order query (/supplement) and
 * the redeem codes (/exchange). Each answer is computed from the request and stubs/server-data.json.
 */
package com.gamesdk.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each POST body is read as URL-encoded form fields, and the request path picks one handler; any
 * other path gets a bare 404. Each answer is sent back as UTF-8 JSON with status 200. Because
 * handle is synchronized with markPaid and isOnline, tests can safely watch and change the shared
 * state between requests: order ids marked paid, redeem codes already taken (each code works
 * once), and each device's last online or offline report. The constructor reads the data file and
 * the PKCS12 key store but does not listen; start() also starts the server, and stop() halts it
 * with no delay.
 */
public class GameServers {
    public static final int PORT = 9090;
    private static final char[] PASSWORD = "gameservers".toCharArray();
    private final HttpsServer mServer;
    private final JsonObject mData;
    private final PublicKey mSupplementKey;
    private final Set<String> mPaidOrders = new HashSet<>();
    private final Set<String> mUsedCodes = new HashSet<>();
    private final Map<String, Boolean> mOnline = new HashMap<>();

    public GameServers(String dataFile) throws Exception {
        mData = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        byte[] key = Base64.getDecoder().decode(mData.get("supplementPublicKey").getAsString());
        mSupplementKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/servers.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.createContext("/", this::handle);
    }

    public static GameServers start() throws Exception {
        GameServers servers = new GameServers("stubs/server-data.json");
        servers.mServer.start();
        return servers;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** For tests: the order server answers this order paid from now on. */
    public synchronized void markPaid(String requestId) {
        mPaidOrders.add(requestId);
    }

    /** The device's state by its last report: true online, false offline, null never reported. */
    public synchronized Boolean isOnline(String deviceId) {
        return mOnline.get(deviceId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        JsonObject answer;
        if (path.equals("/wlc/addiction.php")) {
            answer = addiction(form);
        } else if (path.equals("/param")) {
            answer = param(form);
        } else if (path.equals("/supplement")) {
            answer = supplement(form);
        } else if (path.equals("/exchange")) {
            answer = redeem(form);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] out = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The anti-addiction and redeem servers give the code as text, the others as a number. */
    private static JsonObject answer(Object code, String msg) {
        JsonObject json = new JsonObject();
        if (code instanceof Integer) {
            json.addProperty("code", (Integer) code);
        } else {
            json.addProperty("code", (String) code);
        }
        json.addProperty("msg", msg);
        return json;
    }

    private JsonObject addiction(Map<String, String> form) {
        if (!"update".equals(form.get("fun"))) {
            return answer("11301", "unknown fun");
        }
        if (!contains(mData.getAsJsonArray("bizIds"), form.get("bizId"))) {
            return answer("11302", "unknown bizId");
        }
        for (String field : new String[]{"si", "di"}) {
            if (form.get(field) == null || form.get(field).isEmpty()) {
                return answer("11303", "missing " + field);
            }
        }
        String bt = form.get("bt");
        String ct = form.get("ct");
        if (!("0".equals(bt) || "1".equals(bt)) || !("0".equals(ct) || "2".equals(ct)) || form.get("pi") == null) {
            return answer("11304", "bad bt, ct or pi");
        }
        mOnline.put(form.get("di"), "1".equals(bt));
        return answer("11300", "1".equals(bt) ? "\\u4e0a\\u7ebf\\u6210\\u529f" : "\\u4e0b\\u7ebf\\u6210\\u529f");
    }

    private JsonObject param(Map<String, String> form) {
        JsonObject params = mData.getAsJsonObject("params").getAsJsonObject(String.valueOf(form.get("sku")));
        if (params == null) {
            return answer(1, "unknown sku");
        }
        JsonObject json = answer(0, "");
        json.add("params", params);
        return json;
    }

    private JsonObject supplement(Map<String, String> form) {
        String requestId = form.get("requestId");
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(mSupplementKey);
            signature.update(("requestId=" + requestId + "&" + form.get("rand")).getBytes(StandardCharsets.UTF_8));
            if (!signature.verify(Base64.getDecoder().decode(form.get("sign")))) {
                throw new SecurityException("signature does not match");
            }
            return mPaidOrders.contains(requestId) ? answer(0, "paid") : answer(1, "order " + requestId + " not paid");
        } catch (Exception e) {
            return answer(2, "bad sign");
        }
    }

    private JsonObject redeem(Map<String, String> form) throws IOException {
        JsonObject app = mData.getAsJsonObject("exchange").getAsJsonObject(String.valueOf(form.get("appid")));
        if (app == null) {
            return answer("1001", "unknown appid");
        }
        String cdkey = String.valueOf(form.get("cdkey"));
        if (!md5(app.get("token").getAsString() + cdkey).equals(form.get("sign"))) {
            return answer("1002", "bad sign");
        }
        JsonArray items = app.getAsJsonObject("codes").getAsJsonArray(cdkey);
        if (items == null) {
            return answer("1003", "unknown code");
        }
        if (!mUsedCodes.add(cdkey)) {
            return answer("1004", "code already used");
        }
        JsonObject json = answer("0", "");
        json.add("msg", items);
        return json;
    }

    private static boolean contains(JsonArray array, String value) {
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String md5(String text) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
