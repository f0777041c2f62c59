/*
 * Stand-in for the Odnoklassniki REST API, for local runs and tests; it talks to no social network.
 * Start: java stubs/OdnoklassnikiApiStub.java <port> <application key> <secret>
 * Every GET, on any path, is a call: application_key and sig (md5 of the sorted name=value pairs
 * without sig, then the secret) must match, else error_code 104. Methods: notifications.sendSimple
 * (uid and text) answers true, notifications.sendMass answers a fresh id.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class OdnoklassnikiApiStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Odnoklassniki API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/fb.do");
    }

    public static HttpServer start(int port, String applicationKey, String secret) throws IOException {
        AtomicLong massIds = new AtomicLong(System.currentTimeMillis());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                Map<String, String> params = new TreeMap<>();
                String rawQuery = exchange.getRequestURI().getRawQuery();
                for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
                String sig = params.remove("sig");
                StringBuilder signed = new StringBuilder();
                params.forEach((name, value) -> signed.append(name).append('=').append(value));
                String method = params.get("method");
                if (!applicationKey.equals(params.get("application_key")) || !md5(signed + secret).equals(sig)) {
                    answer(exchange, error(104, "PARAM_SIGNATURE : Invalid signature"));
                } else if ("notifications.sendSimple".equals(method)) {
                    answer(exchange, params.containsKey("uid") && params.containsKey("text")
                            ? "<notifications_sendSimple_response>true</notifications_sendSimple_response>"
                            : error(100, "PARAM : uid and text are required"));
                } else if ("notifications.sendMass".equals(method)) {
                    answer(exchange, params.containsKey("text")
                            ? "<notifications_sendMass_response>" + massIds.incrementAndGet() + "</notifications_sendMass_response>"
                            : error(100, "PARAM : text is required"));
                } else {
                    answer(exchange, error(3, "METHOD : Method " + method + " does not exist"));
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(int code, String message) {
        return "<error_response><error_code>" + code + "</error_code><error_msg>" + message + "</error_msg></error_response>";
    }

    private static void answer(HttpExchange exchange, String xml) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
