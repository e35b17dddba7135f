package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's feedback/registration server, which can't be had here, written for this project. It
 * listens on this machine only, takes POST /User and POST /FeedBack, keeps every well-formed record (a JSON
 * object with a non-empty "Id") and answers 201, 400 for a malformed body and 404 for any other path.
 * Run alone: java -cp <classes and fastjson> server.HotServerStub [port], which prints each record it keeps.
 */
public class HotServerStub {
    public static final int DEFAULT_PORT = 8089;

    private final HttpServer http;
    private final Map<String, List<JSONObject>> records = new ConcurrentHashMap<>();

    public HotServerStub(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The records kept for one path ("User" or "FeedBack"), in the order they arrived. */
    public List<JSONObject> records(String path) {
        return records.getOrDefault(path, List.of());
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 404;
        if ("POST".equals(exchange.getRequestMethod()) && (path.equals("User") || path.equals("FeedBack"))) {
            code = 400;
            try {
                JSONObject record = JSON.parseObject(body);
                if (record != null && !record.getString("Id").isEmpty()) {
                    records.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(record);
                    System.out.println("HotServerStub kept /" + path + ": " + record);
                    code = 201;
                }
            } catch (RuntimeException malformed) {
                // not JSON, not an object, or no Id: answered 400
            }
        }
        byte[] reply = (code == 201 ? "{\"result\":\"ok\"}" : "{\"result\":\"error\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    public static void main(String[] args) throws IOException {
        HotServerStub stub = new HotServerStub(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("HotServerStub listening on http://localhost:" + stub.port() + "/");
    }
}
