/*
 * Stand-in for the CA platform that cn.valnetia.ca.sdk.ApiClient talks to. The real platform
 * cannot be had here; this small server answers the one endpoint the SDK calls, saving personal
 * authorization logs in memory. Built on the JDK's com.sun.net.httpserver and Gson, bound to
 * 127.0.0.1. Start: java -cp "target/test-classes:target/lib/*" cn.valnetia.ca.stub.CaPlatformStandIn PORT
 */
package cn.valnetia.ca.stub;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CaPlatformStandIn {

    /** Failure code for a log that names no identity number. */
    public static final int MISSING_ID_NUMBER = 4001;

    private final Map<String, JsonObject> logs = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private final Gson gson = new Gson();

    /**
     * Starts a stand-in on 127.0.0.1; port 0 takes a free port, which getAddress() then tells.
     */
    public static HttpServer start(int port) throws IOException {
        CaPlatformStandIn platform = new CaPlatformStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/authorization-logs/personal", platform::savePersonalLog);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("CA platform stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void savePersonalLog(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        int status;
        JsonObject log = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonElement idNumber = log.get("idNumber");
        if (idNumber == null || idNumber.getAsString().trim().isEmpty()) {
            status = 400;
            answer.addProperty("code", MISSING_ID_NUMBER);
            answer.addProperty("message", "idNumber is required");
        } else {
            String id = "LOG" + nextId.getAndIncrement();
            logs.put(id, log);
            status = 200;
            answer.addProperty("code", 0);
            answer.addProperty("message", "OK");
            answer.addProperty("id", id);
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
