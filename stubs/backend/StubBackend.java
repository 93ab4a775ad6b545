// Stands in for the SDK's own backend (event host, SDK-config service, remote-config service),
// which can't be had here. It serves on 127.0.0.1 only and answers from what it was started with.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * /v4/event takes batches {"userId":"...","events":[...]} posted with Basic credentials of the app
 * id and secret (401 otherwise), keeps and prints each event, sub-events included, and answers 200.
 * /v1/public/config (GET or POST) answers {"sdk_config": <sdk config>, "sdk_config_hash": <its
 * SHA-256>}; /rc/fetch answers the remote config as given, with the credentials. A null config
 * is answered with 404.
 */
public class StubBackend {
    public final String appId;
    public final String appSecret;
    public final String sdkConfigJson;
    public final String remoteConfigJson;
    private final List<JSONObject> events = new ArrayList<>();
    private int failNextStatus = 0;
    private HttpServer server;

    public StubBackend(String appId, String appSecret, String sdkConfigJson, String remoteConfigJson) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.sdkConfigJson = sdkConfigJson;
        this.remoteConfigJson = remoteConfigJson;
    }

    /**
     * Serves on 127.0.0.1 at the port (0 picks a free one) and returns the port bound.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v4/event", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleEvents(exchange);
            }
        });
        server.createContext("/v1/public/config", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleSdkConfig(exchange);
            }
        });
        server.createContext("/rc/fetch", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!isAuthorized(exchange)) {
                    answer(exchange, 401, "{}");
                } else if (remoteConfigJson == null) {
                    answer(exchange, 404, "{}");
                } else {
                    answer(exchange, 200, remoteConfigJson);
                }
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public List<JSONObject> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /**
     * The first event received with that name, waiting up to timeoutMs for it; null on timeout.
     */
    public JSONObject awaitEvent(String eventName, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (events) {
            while (true) {
                for (JSONObject event : events) {
                    if (eventName.equals(event.optString("eventName"))) {
                        return event;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                events.wait(left);
            }
        }
    }

    /**
     * The next event upload is answered with this status and its events are not kept.
     */
    public synchronized void failNext(int status) {
        failNextStatus = status;
    }

    public void stop() {
        server.stop(0);
    }

    private boolean isAuthorized(HttpExchange exchange) {
        String credentials = appId + ":" + appSecret;
        String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private void handleEvents(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{}");
            return;
        }
        if (!isAuthorized(exchange)) {
            System.out.println("[backend] 401: upload without valid credentials");
            answer(exchange, 401, "{}");
            return;
        }
        int status;
        synchronized (this) {
            status = failNextStatus;
            failNextStatus = 0;
        }
        if (status != 0) {
            System.out.println("[backend] " + status + ": upload refused as asked");
            answer(exchange, status, "{}");
            return;
        }
        JSONObject batch;
        JSONArray received;
        try {
            batch = new JSONObject(body);
            received = batch.getJSONArray("events");
        } catch (JSONException e) {
            answer(exchange, 400, "{}");
            return;
        }
        System.out.println("[backend] batch of " + received.length() + " from user " + batch.optString("userId"));
        synchronized (events) {
            keep(received, "  ");
            events.notifyAll();
        }
        answer(exchange, 200, "{}");
    }

    private void keep(JSONArray received, String indent) {
        for (int i = 0; i < received.length(); i++) {
            JSONObject event = received.optJSONObject(i);
            if (event == null) {
                continue;
            }
            events.add(event);
            System.out.println("[backend] " + indent + event.optString("eventName") + " " + event.opt("value"));
            JSONArray subEvents = event.optJSONArray("subEvents");
            if (subEvents != null) {
                keep(subEvents, indent + "  ");
            }
        }
    }

    private void handleSdkConfig(HttpExchange exchange) throws IOException {
        readBody(exchange);
        String query = exchange.getRequestURI().getQuery();
        if (sdkConfigJson == null || query == null || !("&" + query + "&").contains("&app_id=" + appId + "&")) {
            answer(exchange, 404, "{}");
            return;
        }
        try {
            JSONObject response = new JSONObject();
            response.put("sdk_config", new JSONObject(sdkConfigJson));
            response.put("sdk_config_hash", sha256(sdkConfigJson));
            answer(exchange, 200, response.toString());
        } catch (JSONException e) {
            answer(exchange, 500, "{}");
        }
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream input = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            input = new GZIPInputStream(input);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /**
     * Arguments: appId appSecret sdkConfigFile remoteConfigFile [port, default 8765].
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: StubBackend appId appSecret sdk_config.json remote_config.json [port]");
            System.exit(2);
        }
        String sdkConfig = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
        String remoteConfig = new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8);
        StubBackend backend = new StubBackend(args[0], args[1], sdkConfig, remoteConfig);
        backend.start(args.length > 4 ? Integer.parseInt(args[4]) : 8765);
        System.out.println("[backend] listening on " + backend.url("") + " for app " + args[0]);
        Thread.currentThread().join();
    }
}
