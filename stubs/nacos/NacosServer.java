/*
 * A stand-in for the Nacos server, for the tests and the example: not the real server. It keeps
 * configurations and service instances in memory and answers the plain HTTP API that
 * nacos-client 1.4.x speaks. Sign-in is not rebuilt (login answers 404).
 * Run: java stubs/nacos/NacosServer.java [port]   (127.0.0.1, port 8848 by default)
 */
package nacos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NacosServer {
    private final Map<String, String> configs = new HashMap<>();
    private final Set<String> instances = new HashSet<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private NacosServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/nacos/v1/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public static NacosServer start(int port) throws IOException {
        NacosServer server = new NacosServer(port);
        System.out.println("[nacos stand-in] listening on 127.0.0.1:" + server.getPort());
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8848);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The stored content of a configuration, or null. */
    public synchronized String getConfig(String tenant, String group, String dataId) {
        return configs.get(configKey(tenant, group, dataId));
    }

    /** Whether an instance ip:port of serviceName ("GROUP@@name") is registered in namespace. */
    public synchronized boolean hasInstance(String namespace, String serviceName, String ip, int port) {
        return instances.contains(instanceKey(namespace, serviceName, ip, String.valueOf(port)));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        int status = 200;
        String body;
        try {
            if (path.equals("/nacos/v1/cs/configs") && method.equals("GET")) {
                body = getConfig(params.get("tenant"), params.get("group"), params.get("dataId"));
                status = body == null ? 404 : 200;
            } else if (path.equals("/nacos/v1/cs/configs") && method.equals("POST")) {
                publish(params);
                body = "true";
            } else if (path.equals("/nacos/v1/cs/configs/listener") && method.equals("POST")) {
                body = listen(params.get("Listening-Configs"),
                        "true".equals(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup")),
                        exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout"));
            } else if (path.equals("/nacos/v1/ns/instance") && method.equals("POST")) {
                body = changeInstance(params, true);
            } else if (path.equals("/nacos/v1/ns/instance") && method.equals("DELETE")) {
                body = changeInstance(params, false);
            } else if (path.equals("/nacos/v1/ns/instance/beat") && method.equals("PUT")) {
                boolean known = hasInstance(params.get("namespaceId"), params.get("serviceName"),
                        params.get("ip"), Integer.parseInt(params.get("port")));
                body = "{\"clientBeatInterval\":5000,\"code\":" + (known ? 10200 : 20404)
                        + ",\"lightBeatEnabled\":true}";
            } else {
                status = 404;
                body = "no such API: " + method + " " + path;
            }
        } catch (InterruptedException e) {
            status = 503;
            body = "stopping";
        }
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized void publish(Map<String, String> params) {
        configs.put(configKey(params.get("tenant"), params.get("group"), params.get("dataId")), params.get("content"));
        System.out.println("[nacos stand-in] stored config dataId=" + params.get("dataId") + " group="
                + params.get("group") + " tenant=" + params.get("tenant") + ": " + params.get("content"));
        notifyAll();
    }

    /** Answers the entries whose md5 differs, holding the request until one does or the timeout passes. */
    private synchronized String listen(String listening, boolean noHangup, String timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + (timeout == null ? 30000 : Long.parseLong(timeout));
        StringBuilder changed = new StringBuilder();
        while (true) {
            for (String entry : listening.split("\u0001")) {
                String[] f = entry.split("\u0002", -1);
                String tenant = f.length > 3 ? f[3] : null;
                if (!md5(getConfig(tenant, f[1], f[0])).equals(f[2])) {
                    changed.append(f[0]).append('\u0002').append(f[1])
                            .append(tenant == null ? "" : "\u0002" + tenant).append('\u0001');
                }
            }
            long left = end - System.currentTimeMillis();
            if (changed.length() > 0 || noHangup || left <= 0) {
                return encode(changed.toString());
            }
            wait(left);
        }
    }

    private synchronized String changeInstance(Map<String, String> params, boolean add) {
        String key = instanceKey(params.get("namespaceId"), params.get("serviceName"), params.get("ip"), params.get("port"));
        if (add ? instances.add(key) : instances.remove(key)) {
            System.out.println("[nacos stand-in] " + (add ? "registered " : "deregistered ") + key);
        }
        return "ok";
    }

    private static String configKey(String tenant, String group, String dataId) {
        return (tenant == null ? "" : tenant) + "|" + group + "|" + dataId;
    }

    private static String instanceKey(String namespace, String serviceName, String ip, String port) {
        return (namespace == null ? "public" : namespace) + "|" + serviceName + "|" + ip + ":" + port;
    }

    private static String md5(String content) {
        if (content == null) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
