/*
 * Stand-in for the servers the project talks to, which cannot be had here: the unzip screen's
 * splash switch server (splash.example) and the tracking library's install report
 * (rtb.tracker.example), analytics (analytics.example) and install attribution (install.example)
 * servers. It is not their code, only one small HTTPS server on 127.0.0.1:443 that checks what it
 * is sent and answers from that.
 *
 * Its certificate, for all four host names, is stub.p12 beside this file (password changeit), which
 * the tests also take as their trust store; the hosts file beside it points the names here.
 *
 * Run alone: java stubs/StubServer.java CHANNEL CAMPAIGN [PACKAGE ...]
 * (PACKAGEs get show_startup 1 from the splash switch, others 0.)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** Each request it accepted: host, method, path and query, and the body if any. */
    public final List<String> accepted = Collections.synchronizedList(new ArrayList<String>());

    private final String channel;
    private final String campaign;
    private final List<String> splashPackages;
    private final HttpsServer server;

    public static void main(String[] args) throws Exception {
        start(args[0], args[1], Arrays.copyOfRange(args, 2, args.length));
    }

    public static StubServer start(String channel, String campaign, String... splashPackages) throws Exception {
        return new StubServer(channel, campaign, splashPackages);
    }

    private StubServer(String channel, String campaign, String... splashPackages) throws Exception {
        this.channel = channel;
        this.campaign = campaign;
        this.splashPackages = Arrays.asList(splashPackages);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stub.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 400;
        String reply = "";
        if (host.equals("splash.example") && method.equals("GET") && path.equals("/splash")) {
            String packageName = query.get("package");
            if (packageName != null) {
                status = 200;
                reply = "{\"data\":{\"show_startup\":" + (splashPackages.contains(packageName) ? 1 : 0) + "}}";
            }
        } else if (host.equals("rtb.tracker.example") && method.equals("GET") && path.equals("/install/")) {
            String cid = query.get("cid");
            String device = query.get("device");
            if (cid != null && !cid.isEmpty() && isNumber(query.get("timestamp"))
                    && Arrays.asList("android phone", "android tablet", "android").contains(device)) {
                status = 200;
            }
        } else if (host.equals("analytics.example") && method.equals("POST") && path.equals("/")) {
            String tid = jsonField(body, "tid");
            String ts = jsonField(body, "ts");
            if (tid != null && ts != null && jsonField(body, "sid") != null && jsonField(body, "en") != null
                    && md5(tid + ts).equals(jsonField(body, "sk"))) {
                status = 200;
            }
        } else if (host.equals("install.example") && method.equals("POST") && path.equals("/sdk/")) {
            String appId = query.get("app_id");
            String timestamp = query.get("timestamp");
            if (appId != null && timestamp != null && query.get("device") != null && query.get("os_version") != null
                    && query.get("sdk_ver") != null && md5(appId + timestamp).equals(query.get("hash"))) {
                status = 200;
                reply = "{\"channel\":\"" + channel + "\",\"campaign\":\"" + campaign + "\"}";
            }
        } else {
            status = 404;
        }
        if (status == 200) {
            String line = host + " " + method + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body);
            accepted.add(line);
            System.out.println("stub accepted: " + line);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    /** A top-level field of a flat JSON object, as text; null when absent or not an object. */
    private static String jsonField(String json, String name) {
        if (!json.trim().startsWith("{")) {
            return null;
        }
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static boolean isNumber(String text) {
        return text != null && text.matches("\\d+");
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
