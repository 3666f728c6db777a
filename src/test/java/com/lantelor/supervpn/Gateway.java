package com.lantelor.supervpn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * A gateway on loopback that answers each path with a set body over HTTPS, with the stand-in's key
 * in stubs/server/gateway-tls.p12 (the test JVM's key and trust store), and records the requests.
 */
public class Gateway {
    public final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;

    public Gateway() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Points the app at these gateways, in this order. */
    public static void use(Gateway... gateways) {
        StringBuilder list = new StringBuilder();
        for (Gateway gateway : gateways) {
            list.append(list.length() > 0 ? "##" : "").append("127.0.0.1:").append(gateway.server.getAddress().getPort());
        }
        System.setProperty("supervpn.gateways", list.toString());
    }

    public void answer(String path, String body) {
        answers.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        server.stop(0);
    }

    /** The body of the last request to the path, or null. */
    public JSONObject last(String path) throws Exception {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).startsWith(path + " ")) {
                return new JSONObject(requests.get(i).substring(path.length() + 1));
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] body = answers.get(path);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** An acquire answer: one account, one gateway with the test certificate, data fields set. */
    public static JSONObject account(String gateway, long expireSeconds, Object... data) throws Exception {
        JSONObject gw = new JSONObject().put("gateway", gateway).put("certTime", 7)
                .put("cert", new String(Files.readAllBytes(Paths.get("stubs/server/gateway.pem"))));
        JSONObject account = new JSONObject().put("username", "user1").put("password", "secret1")
                .put("expire", expireSeconds).put("accountType", 1).put("isAcquire", true)
                .put("gatewayList", new JSONArray().put(gw));
        for (int i = 0; i < data.length; i += 2) {
            account.put((String) data[i], data[i + 1]);
        }
        return new JSONObject().put("status", 0).put("data", account);
    }
}
