/*
 * Stand-in for the app's courier back end (the PHP server that can't be had here): serves only what the app
 * and its pages call, on 127.0.0.1. No dependency beyond the JDK.
 *
 *   java stubs/CadeteServer.java [port]      (default 8080)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CadeteServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Integer> userIds = new HashMap<>();
    // refresh token -> revocado
    private static final Map<String, Boolean> tokens = new HashMap<>();
    private static final List<double[]> positions = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CadeteServer::handle);
        server.start();
        System.out.println("CadeteServer escuchando en http://127.0.0.1:" + port);
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String action = query.getOrDefault("action", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean read = method.equals("GET") || method.equals("HEAD");

        if (read && path.equals("/")) {
            html(ex, "Sinergia Logística", "<p><a href='/login.php'>Ingresar</a></p>");
        } else if (read && path.equals("/login.php")) {
            html(ex, "Ingresar", "<form method='post' action='/login.php'>"
                    + "<input name='usuario' placeholder='Usuario'><input name='password' type='password'>"
                    + "<button>Ingresar</button></form>");
        } else if (read && path.equals("/cadete/")) {
            html(ex, "Cadete", "<h1>Panel del cadete</h1>");
        } else if (method.equals("POST") && path.equals("/login.php")) {
            Map<String, String> f = form(body);
            String usuario = f.getOrDefault("usuario", "");
            if (usuario.isEmpty() || f.getOrDefault("password", "").isEmpty()) {
                json(ex, 401, "{\"error\":\"usuario y password requeridos\"}");
                return;
            }
            int userId = userIds.computeIfAbsent(usuario, u -> userIds.size() + 1);
            String token = HexFormat.of().formatHex(bytes(32));
            tokens.put(token, false);
            json(ex, 200, "{\"user_id\":" + userId + ",\"refresh_token\":\"" + token + "\"}");
        } else if (read && path.equals("/api/auth.php") && action.equals("restore")) {
            String token = query.get("token");
            boolean valid = token != null && Boolean.FALSE.equals(tokens.get(token));
            ex.getResponseHeaders().set("Location", valid ? "/cadete/" : "/login.php");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        } else if (method.equals("POST") && path.equals("/api/auth.php") && action.equals("logout")) {
            String token = jsonString(body, "refresh_token");
            if (token == null || token.isEmpty()) {
                json(ex, 400, "{\"error\":\"refresh_token requerido\"}");
                return;
            }
            boolean known = tokens.replace(token, true) != null;
            json(ex, 200, "{\"success\":true,\"revoked\":" + known + "}");
        } else if (method.equals("POST") && path.equals("/api/cadete.php") && action.equals("ubicacion")) {
            Double lat = jsonNumber(body, "lat");
            Double lng = jsonNumber(body, "lng");
            if (lat == null || lng == null || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                json(ex, 400, "{\"error\":\"lat y lng inválidos\"}");
                return;
            }
            Double accuracy = jsonNumber(body, "accuracy");
            Double timestamp = jsonNumber(body, "timestamp");
            positions.add(new double[]{lat, lng});
            System.out.println("Ubicación #" + positions.size() + ": " + lat + ", " + lng
                    + " precisión " + accuracy + " m, timestamp " + (timestamp == null ? null : timestamp.longValue()));
            json(ex, 200, "{\"success\":true,\"count\":" + positions.size() + "}");
        } else {
            json(ex, 404, "{\"error\":\"no encontrado\"}");
        }
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    // Los JSON de la app son planos: cada campo se lee por su clave
    private static String jsonString(String body, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static Double jsonNumber(String body, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?[0-9.eE+-]+)").matcher(body);
        try {
            return m.find() ? Double.valueOf(m.group(1)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void html(HttpExchange ex, String title, String content) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset='utf-8'><title>"
                + title + "</title></head><body>" + content + "</body></html>");
    }

    private static void json(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json", json);
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
