// Stand-in for the VPN provider's gateway API server, which can't be had: a small working server on
// loopback, JDK classes only, that answers /g/f, /g/w and /g/c from its data file (gateways.txt beside
// it). /g/f is plain HTTP; /g/w and /g/c, which hand out gateway addresses, configs and passwords, take
// TLS only, on the same port, with the key that the build makes in target/gateway.p12. It also accepts
// TCP connections on the ports of its VPN servers that are up, so that the tunnel stand-in can reach
// them. Run alone: GatewayServer [PORT [DATA_FILE]].
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GatewayServer {
    public static final int DEFAULT_PORT = 8180;
    public static final String DEFAULT_DATA = "stubs/gateway/gateways.txt";
    public static final String KEY_STORE = "target/gateway.p12";

    private static class Region {
        long delay;
        List<String> gateways = new ArrayList<>();
        List<String[]> free = new ArrayList<>();
        List<String[]> premium = new ArrayList<>();
        int nextFree;
    }

    private final Map<String, Region> regions = new LinkedHashMap<>();
    private final List<ServerSocket> serverSockets = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final int port;
    private HttpServer http;
    private HttpsServer https;
    /** Serves with the stand-in's key, and trusts its certificate alone. */
    public final SSLContext tls;

    public GatewayServer(Path data, int port) throws IOException, GeneralSecurityException {
        this.port = port;
        char[] password = "gateway".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        for (String line : Files.readAllLines(data)) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            Region region = regions.computeIfAbsent(w[1], k -> new Region());
            if (w[0].equals("region")) {
                region.delay = Long.parseLong(w[2]);
            } else if (w[0].equals("gateway")) {
                region.gateways.add(w[2] + ":" + port);
            } else if (w[0].equals("server")) {
                // name, host, port, up
                String[] server = {w[2], w[4], w[5], String.valueOf(w.length < 7 || !w[6].equals("down"))};
                (w[3].equals("free") ? region.free : region.premium).add(server);
            } else {
                throw new IOException("Unknown entry in " + data + ": " + line);
            }
        }
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.setExecutor(executor);
        https.setExecutor(executor);
        http.createContext("/g/f", handler("f"));
        https.createContext("/g/w", handler("w"));
        https.createContext("/g/c", handler("c"));
        http.start();
        https.start();
        acceptOn(InetAddress.getLoopbackAddress().getHostAddress(), port, true);
        for (Region region : regions.values()) {
            for (List<String[]> servers : List.of(region.free, region.premium)) {
                for (String[] server : servers) {
                    if (Boolean.parseBoolean(server[3])) {
                        acceptOn(server[1], Integer.parseInt(server[2]), false);
                    }
                }
            }
        }
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        for (ServerSocket serverSocket : serverSockets) {
            try {
                serverSocket.close();
            } catch (IOException e) {
            }
        }
        serverSockets.clear();
    }

    private void acceptOn(String host, int serverPort, boolean forward) throws IOException {
        final ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(host, serverPort));
        serverSockets.add(serverSocket);
        executor.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    if (forward) {
                        executor.execute(() -> forward(socket));
                    } else {
                        // A connect is all the tunnel stand-in asks
                        socket.close();
                    }
                } catch (IOException e) {
                }
            }
        });
    }

    // Hands a connection to the gateway's port on to the TLS server if it opens with a TLS handshake
    // record (22), else to the plain HTTP one
    private void forward(Socket socket) {
        try {
            int first = socket.getInputStream().read();
            if (first < 0) {
                socket.close();
                return;
            }
            Socket inner = new Socket(InetAddress.getLoopbackAddress(),
                    (first == 22 ? https : http).getAddress().getPort());
            inner.getOutputStream().write(first);
            executor.execute(() -> pipe(inner, socket));
            pipe(socket, inner);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException closed) {
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
        }
    }

    private HttpHandler handler(final String call) {
        return exchange -> {
            Map<String, String> query = query(exchange);
            Region region = regions.get(query.get("region"));
            String body = null;
            if (call.equals("w")) {
                StringBuilder list = new StringBuilder();
                for (Map.Entry<String, Region> entry : regions.entrySet()) {
                    list.append(list.length() == 0 ? "" : ",").append(quote(entry.getKey())).append(":[");
                    for (int i = 0; i < entry.getValue().gateways.size(); i++) {
                        list.append(i == 0 ? "" : ",").append(quote(entry.getValue().gateways.get(i)));
                    }
                    list.append("]");
                }
                body = "{" + list + "}";
            } else if (region != null && call.equals("f")) {
                try {
                    Thread.sleep(region.delay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                body = "{\"freeServerCount\":" + region.free.size()
                        + ",\"premiumServerCount\":" + region.premium.size() + "}";
            } else if (region != null && !region.free.isEmpty() && query.containsKey("username")) {
                String[] server;
                synchronized (region) {
                    server = region.free.get(region.nextFree++ % region.free.size());
                }
                String config = "client\ndev tun\nproto tcp\nremote " + server[1] + " " + server[2]
                        + "\nauth-user-pass\n";
                byte[] password = new byte[12];
                random.nextBytes(password);
                body = "{\"connectionString\":" + quote(Base64.getEncoder().encodeToString(
                        config.getBytes(StandardCharsets.UTF_8)))
                        + ",\"location\":" + quote(server[0])
                        + ",\"username\":" + quote(query.get("username"))
                        + ",\"password\":" + quote(Base64.getUrlEncoder().encodeToString(password)) + "}";
            }
            byte[] bytes = (body != null ? body : "{\"error\":\"no such region or server\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path data = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        new GatewayServer(data, port).start();
        System.out.println("Gateway API stand-in on 127.0.0.1:" + port + " from " + data);
    }
}
