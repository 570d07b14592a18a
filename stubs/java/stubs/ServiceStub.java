/*
 * Stand-in for the SDK's remote service, for tests and the example. It listens on 127.0.0.1 (an
 * ephemeral port) and serves what network/ServiceClient, network/HttpClient and util/RemoteLogger
 * call: the starter, interactions, metadata and initSession REST calls, the CDN's /sdk/pong and
 * the logs host's /log. Its url() is given as server host and external logs host, cdnUrl() as
 * CDN host: pong is answered over a plain socket, since HttpServer would write Cache-Control as
 * "Cache-control" and the SDK looks the header up by its exact name.
 * It decodes each request with the project's own XorCipher and EncryptionKeys, keeps the JSON,
 * prints it as one line {"kind":..,"body":..} and appends that line to target/stub-requests.jsonl.
 * The client configuration it serves is read from stubs/client-configuration.json.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.teltatec.signalssdk.EncryptionKeys;
import com.teltatec.signalssdk.util.XorCipher;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class ServiceStub {
    private static final Path SETTINGS = Paths.get("stubs", "client-configuration.json");
    private static final Path OUTPUT = Paths.get("target", "stub-requests.jsonl");
    /** The REST calls end in /<kind>/<appId>, under the path that ServiceClient.buildUrl makes. */
    private static final Pattern REST = Pattern.compile(".*/(starter|interactions|metadata|initSession)/[^/]+");
    private static final int PONG_MAX_AGE_SECONDS = 3600;

    private final HttpServer server;
    private final ServerSocket cdn;
    private final ExecutorService executor;
    private final String starterAuthorization;
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private volatile String token = "";
    private volatile String pongToken = "";

    private ServiceStub(String appSecret) throws IOException {
        starterAuthorization = Base64.getEncoder().encodeToString(appSecret.getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "service-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        cdn = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        executor.execute(this::serveCdn);
    }

    /** Starts a stand-in that accepts starter calls authorised with Base64 of appSecret. */
    public static ServiceStub start(String appSecret) throws IOException {
        ServiceStub stub = new ServiceStub(appSecret);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        try {
            cdn.close();
        } catch (IOException ignored) {
        }
        executor.shutdownNow();
    }

    /** "http://127.0.0.1:<port>", for the server host and the logs host. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>" of the pong socket, for the CDN host. */
    public String cdnUrl() {
        return "http://127.0.0.1:" + cdn.getLocalPort();
    }

    /** The token of the last pong answer. */
    public String pongToken() {
        return pongToken;
    }

    /** The decoded bodies received so far of a kind: starter, interactions, metadata, initSession, pong or log. */
    public List<JSONObject> received(String kind) {
        synchronized (received) {
            return new ArrayList<>(received.getOrDefault(kind, new ArrayList<>()));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher rest = REST.matcher(path);
            if (rest.matches() && "POST".equals(exchange.getRequestMethod())) {
                handleRest(exchange, rest.group(1));
            } else if (path.equals("/log") && "POST".equals(exchange.getRequestMethod())) {
                keep("log", new JSONObject(readBody(exchange)));
                respond(exchange, 200, new JSONObject());
            } else {
                respond(exchange, 404, new JSONObject().put("error", "no such endpoint: " + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            respond(exchange, 500, new JSONObject(Collections.singletonMap("error", String.valueOf(e))));
        }
    }

    private void handleRest(HttpExchange exchange, String kind) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        boolean starter = kind.equals("starter");
        if (starter ? !starterAuthorization.equals(authorization) : token.isEmpty() || !token.equals(authorization)) {
            // PointerManager.fetchPointer turns a refused starter into error 4003; ServiceClient
            // fetches the starter again on a 401 from the other calls.
            exchange.getRequestBody().readAllBytes();
            respond(exchange, 401, new JSONObject().put("error", starter ? "wrong app secret" : "wrong token"));
            return;
        }
        keep(kind, new JSONObject(readBody(exchange)));

        JSONObject settings = new JSONObject(new String(Files.readAllBytes(SETTINGS), StandardCharsets.UTF_8));
        settings.remove("_about");
        String checksum = sha256(settings.toString());
        JSONObject answer = new JSONObject().put("checksum", checksum);
        if (starter) {
            token = UUID.randomUUID().toString();
            answer.put("token", token)
                    .put("clientConfiguration", new JSONObject().put("0", settings))
                    .put("CLIENT_POINTER_VERSION", 3);
        } else {
            answer.put("sdkMode", "0").put("envelope", UUID.randomUUID().toString());
        }
        respond(exchange, 200, answer);
    }

    /** Answers GET .../sdk/pong?body=..&e=.. on the CDN socket, one request a connection. */
    private void serveCdn() {
        while (!cdn.isClosed()) {
            try (Socket socket = cdn.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String[] requestLine = in.readLine().split(" ");
                while (!in.readLine().isEmpty()) {
                    // the request's headers are not needed
                }
                int queryStart = requestLine[1].indexOf('?');
                String status = "404 Not Found";
                JSONObject answer = new JSONObject().put("error", "no such endpoint: " + requestLine[1]);
                if ("GET".equals(requestLine[0]) && queryStart > 0 && requestLine[1].substring(0, queryStart).endsWith("/sdk/pong")) {
                    status = "200 OK";
                    answer = handlePong(requestLine[1].substring(queryStart + 1));
                }
                byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
                String head = "HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nCache-Control: max-age="
                        + PONG_MAX_AGE_SECONDS + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
                socket.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().write(bytes);
            } catch (Exception e) {
                if (!cdn.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private JSONObject handlePong(String rawQuery) throws Exception {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        // ServiceClient URL-encodes the Base64 text and Uri's appendQueryParameter encodes it again.
        String base64 = query.get("body");
        while (base64.contains("%")) {
            base64 = URLDecoder.decode(base64, "UTF-8");
        }
        byte[] body = Base64.getDecoder().decode(base64);
        if ("2".equals(query.get("e"))) {
            body = XorCipher.xorEncrypt(body, EncryptionKeys.pongKey);
        }
        keep("pong", new JSONObject(new String(body, StandardCharsets.UTF_8)));
        pongToken = UUID.randomUUID().toString();
        return new JSONObject().put("token", pongToken);
    }

    /** The body is JSON, then gzip, then XOR when encrypted: XOR first, then gunzip. */
    private static String readBody(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("1".equals(headers.getFirst("encrypted"))) {
            body = XorCipher.xorEncrypt(body, EncryptionKeys.ENCRYPTION_KEY);
        }
        if ("gzip".equals(headers.getFirst("Content-Encoding"))) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            }
        }
        return new String(body, StandardCharsets.UTF_8);
    }

    private void keep(String kind, JSONObject body) throws Exception {
        String line = new JSONObject().put("kind", kind).put("body", body).toString();
        synchronized (received) {
            received.computeIfAbsent(kind, k -> new ArrayList<>()).add(body);
            System.out.println(line);
            Files.createDirectories(OUTPUT.getParent());
            Files.write(OUTPUT, (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private static void respond(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
