// Stand-in for Google's Directions web service (GET /maps/api/directions/json), for runs and tests
// on this machine: one straight route from origin to destination, driven at 30 km/h.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DirectionsServer {

    private final HttpServer server;

    private DirectionsServer(HttpServer server) {
        this.server = server;
    }

    public static DirectionsServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/maps/api/directions/json", DirectionsServer::handle);
        // Started from a daemon thread, so the server's dispatcher thread is a daemon too.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return new DirectionsServer(http);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/directions/json";
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        double[] from = latLng(query.get("origin")), to = latLng(query.get("destination"));
        String json;
        // Any non-empty key passes here, while the real service also checks that the key is valid.
        if (query.getOrDefault("key", "").isEmpty()) {
            json = "{\"error_message\":\"You must use an API key to authenticate each request to Google Maps Platform APIs. " +
                    "For additional information, please refer to http://g.co/dev/maps-no-account\",\"routes\":[],\"status\":\"REQUEST_DENIED\"}";
        } else if (!query.containsKey("origin") || !query.containsKey("destination")) {
            json = "{\"error_message\":\"Invalid request. Missing the '" + (query.containsKey("origin") ? "destination" : "origin") +
                    "' parameter.\",\"routes\":[],\"status\":\"INVALID_REQUEST\"}";
        } else if (from == null || to == null) {
            json = "{\"geocoded_waypoints\":[],\"routes\":[],\"status\":\"NOT_FOUND\"}";
        } else {
            long meters = Math.round(DispatchServer.distance(from[0], from[1], to[0], to[1]));
            long seconds = Math.round(meters * 3.6 / 30);
            long minutes = Math.max(1, Math.round(seconds / 60.0));
            String distanceText = meters < 1000 ? meters + " m" : String.format(Locale.US, "%.1f km", meters / 1000.0);
            String durationText = minutes < 60 ? minutes + (minutes == 1 ? " min" : " mins") :
                    minutes / 60 + (minutes < 120 ? " hour " : " hours ") + minutes % 60 + " mins";
            // Unlike the real service, the route is a single straight leg with no steps, and the
            // start and end addresses are the coordinates themselves.
            json = String.format(Locale.US, "{\"geocoded_waypoints\":[],\"routes\":[{\"legs\":[{\"distance\":{\"text\":\"%s\",\"value\":%d}," +
                            "\"duration\":{\"text\":\"%s\",\"value\":%d},\"end_address\":\"%.5f, %.5f\",\"end_location\":{\"lat\":%.7f,\"lng\":%.7f}," +
                            "\"start_address\":\"%.5f, %.5f\",\"start_location\":{\"lat\":%.7f,\"lng\":%.7f},\"steps\":[]}]," +
                            "\"overview_polyline\":{\"points\":\"%s\"},\"summary\":\"\",\"warnings\":[]}],\"status\":\"OK\"}",
                    distanceText, meters, durationText, seconds, to[0], to[1], to[0], to[1], from[0], from[1], from[0], from[1],
                    polyline(from, to).replace("\\", "\\\\"));
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static double[] latLng(String text) {
        try {
            String[] parts = text.split(",");
            double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
            return parts.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String polyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }
}
