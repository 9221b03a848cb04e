/*
 * Stand-in for the NoQueueEats vendor server, which can't be had here: the vendor site's sign-in and
 * pages, the mobile vendor API the app calls, and the update manifest with its APK. It keeps its own
 * state in memory, on the JDK alone. Start it with
 *     java stubs/VendorServer.java [port, default 8090] [offered versionCode, default 6]
 * and point the app at it (README: BuildConfig's vendor.baseUrl and vendor.updateManifestUrl).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorServer {
    private static final String PACKAGE = "live.agentjack.noqueueeats.vendor";
    private static final String UPDATES = "/downloads/vendor-app/";

    record Alert(String id, String title, String body, String event, String orderId, String targetPath, String createdAt,
                 String[] readAt) {}

    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, List<Alert>> alerts = new HashMap<>();
    private final int versionCode;
    private final String apkName;
    private final byte[] apk;

    VendorServer(int versionCode) {
        this.versionCode = versionCode;
        this.apkName = "noqueueeats-partner-" + versionName() + ".apk";
        this.apk = ("NoQueueEats Partner " + versionName() + " update package (stand-in)\n").getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        VendorServer state = new VendorServer(args.length > 1 ? Integer.parseInt(args[1]) : 6);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                synchronized (state) {
                    state.handle(exchange);
                }
            } catch (RuntimeException error) {
                error.printStackTrace();
            }
        });
        server.start();
        System.out.println("Vendor server stand-in on http://localhost:" + port + ", offering update " + state.versionName());
    }

    private String versionName() {
        return "1." + (versionCode - 4) + ".0";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String vendor = sessions.get(cookie(exchange, "vendor_session"));
        String route = method + " " + path;

        if (route.equals("POST /api/auth/sign-in")) {
            String name = form(body).getOrDefault("vendor", "").trim();
            if (name.isEmpty()) {
                html(exchange, 400, signInPage("Enter your vendor name."));
                return;
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, name);
            exchange.getResponseHeaders().add("Set-Cookie", "vendor_session=" + token + "; Path=/; HttpOnly");
            redirect(exchange, "/vendor");
        } else if (route.equals("POST /api/auth/sign-out")) {
            sessions.remove(cookie(exchange, "vendor_session"));
            exchange.getResponseHeaders().add("Set-Cookie", "vendor_session=; Path=/; Max-Age=0");
            redirect(exchange, "/vendor");
        } else if (method.equals("GET") && (path.equals("/vendor") || path.startsWith("/vendor/"))) {
            html(exchange, 200, vendor == null ? signInPage(null) : vendorPage(vendor, path));
        } else if (path.startsWith("/api/mobile/vendor/") && vendor == null) {
            json(exchange, 401, "{\"error\":\"Sign in to continue.\"}");
        } else if (route.equals("GET /api/mobile/vendor/profile")) {
            json(exchange, 200, "{\"vendor\":{\"name\":" + quote(vendor) + "}}");
        } else if (route.equals("GET /api/mobile/vendor/notifications")) {
            List<String> items = new ArrayList<>();
            List<Alert> own = alerts.getOrDefault(vendor, List.of());
            for (int i = own.size() - 1; i >= 0; i--) items.add(toJson(own.get(i)));
            json(exchange, 200, "{\"notifications\":[" + String.join(",", items) + "]}");
        } else if (route.equals("PATCH /api/mobile/vendor/notifications")) {
            List<String> ids = new ArrayList<>();
            Matcher list = Pattern.compile("\"notificationIds\"\\s*:\\s*\\[([^\\]]*)]").matcher(body);
            if (list.find()) {
                Matcher id = Pattern.compile("\"([^\"]*)\"").matcher(list.group(1));
                while (id.find()) ids.add(id.group(1));
            }
            int updated = 0;
            for (Alert alert : alerts.getOrDefault(vendor, List.of())) {
                if (ids.contains(alert.id()) && alert.readAt()[0] == null) {
                    alert.readAt()[0] = Instant.now().toString();
                    updated++;
                }
            }
            json(exchange, 200, "{\"updated\":" + updated + "}");
        } else if (route.equals("POST /api/mobile/vendor/notifications/test")) {
            String orderId = "TEST-" + (alerts.getOrDefault(vendor, List.of()).size() + 1);
            Alert alert = new Alert(UUID.randomUUID().toString(), "Test order alert",
                "Order " + orderId + " for " + vendor + " is a test.", "order.test", orderId,
                "/vendor/orders/" + orderId, Instant.now().toString(), new String[1]);
            alerts.computeIfAbsent(vendor, key -> new ArrayList<>()).add(alert);
            json(exchange, 201, "{\"notification\":" + toJson(alert) + "}");
        } else if (route.equals("GET " + UPDATES + "update.json")) {
            json(exchange, 200, "{\"versionCode\":" + versionCode + ",\"versionName\":" + quote(versionName())
                + ",\"minimumSupportedVersionCode\":1,\"packageName\":" + quote(PACKAGE)
                // The app takes APKs only over https from its update hosts, so the manifest names the
                // file where it is published; this stand-in serves the same bytes at the same path.
                + ",\"apkUrl\":" + quote("https://downloads.example" + UPDATES + apkName)
                + ",\"sha256\":" + quote(sha256(apk))
                + ",\"releaseNotes\":" + quote("Version " + versionName() + " of the partner app.") + "}");
        } else if (route.equals("GET " + UPDATES + apkName)) {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
        } else {
            json(exchange, 404, "{\"error\":\"Not found.\"}");
        }
    }

    private static String signInPage(String error) {
        return "<h1>Vendor sign-in</h1>" + (error == null ? "" : "<p>" + error + "</p>")
            + "<form method=\"post\" action=\"/api/auth/sign-in\"><label>Vendor <input name=\"vendor\"></label>"
            + "<button>Sign in</button></form>";
    }

    private String vendorPage(String vendor, String path) {
        long unread = alerts.getOrDefault(vendor, List.of()).stream().filter(alert -> alert.readAt()[0] == null).count();
        return "<h1>" + escape(vendor) + "</h1><p>" + escape(path) + "</p><p>Unread alerts: " + unread + "</p>"
            + "<p><a href=\"/vendor\">Home</a> <a href=\"/vendor/orders\">Orders</a></p>"
            + "<form method=\"post\" action=\"/api/auth/sign-out\"><button>Sign out</button></form>";
    }

    private static String toJson(Alert alert) {
        return "{\"id\":" + quote(alert.id()) + ",\"title\":" + quote(alert.title()) + ",\"body\":" + quote(alert.body())
            + ",\"metadata\":{\"event\":" + quote(alert.event()) + ",\"orderId\":" + quote(alert.orderId()) + "}"
            + ",\"targetPath\":" + quote(alert.targetPath()) + ",\"readAt\":" + quote(alert.readAt()[0])
            + ",\"createdAt\":" + quote(alert.createdAt()) + "}";
    }

    private static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) return pair[1];
            }
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(303, -1);
    }

    private static void html(HttpExchange exchange, int status, String content) throws IOException {
        send(exchange, status, "text/html; charset=utf-8", "<!doctype html><title>NoQueueEats Partner</title>" + content);
    }

    private static void json(HttpExchange exchange, int status, String content) throws IOException {
        send(exchange, status, "application/json", content);
    }

    private static void send(HttpExchange exchange, int status, String type, String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
