/*
 * Stand-in for the analytics collector server, which can't be had here. It runs with the JDK
 * alone, on 127.0.0.1, and answers the two calls the SDK makes:
 *
 *   GET  /v1/open/controller?AppName=..&OSType=..&AppVer=..&AppId=..  -> config JSON
 *   POST /v1/open/upload?AppName=..&AppId=..                          -> stores the records
 *
 * Start: java stubs/CollectorStub.java <port> <data folder> [--no-upload]
 * --no-upload makes the config answer bUpload "false". Uploaded records go to
 * <data folder>/<AppId>.log, one JSON object a line.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CollectorStub {

    static final String SPLITTER = "__cn_jj_sdk_analytics_splitter__";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]),
                !(args.length > 2 && args[2].equals("--no-upload")));
        System.out.println("collector stand-in on http://127.0.0.1:"
                + server.getAddress().getPort() + "/v1/open/");
    }

    /** Starts the server; port 0 takes a free one. */
    public static HttpServer start(int port, File dataDir, boolean upload) throws IOException {
        dataDir.mkdirs();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/open/controller", exchange -> {
            Map<String, String> query = query(exchange);
            if (!exchange.getRequestMethod().equals("GET") || !query.containsKey("AppId")) {
                reply(exchange, 400, "");
                return;
            }
            String uploadUrl = "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + "/v1/open/upload";
            reply(exchange, 200, "{\"bUpload\":\"" + upload + "\""
                    + ",\"sessionID\":\"" + UUID.randomUUID() + "\""
                    + ",\"uploadURL\":\"" + uploadUrl + "\""
                    + ",\"clientIP\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}");
        });
        server.createContext("/v1/open/upload", exchange -> {
            String appId = query(exchange).get("AppId");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The body is a device header, then each event behind the splitter.
            String[] parts = body.split(SPLITTER, -1);
            boolean valid = exchange.getRequestMethod().equals("POST") && appId != null
                    && appId.matches("\\w+") && !body.isEmpty();
            StringBuilder records = new StringBuilder();
            for (String part : parts) {
                String record = part.trim();
                valid &= record.startsWith("{") && record.endsWith("}");
                records.append(record).append('\n');
            }
            if (!valid) {
                reply(exchange, 400, "");
                return;
            }
            synchronized (CollectorStub.class) {
                Files.write(new File(dataDir, appId + ".log").toPath(),
                        records.toString().getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            reply(exchange, 200, "{\"stored\":" + parts.length + "}");
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
