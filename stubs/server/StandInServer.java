// Stand-in for the network services that the app calls and that these machines cannot reach:
// Amap's place search and reverse geocoding (restapi.amap.com), Photon's place search
// (photon.komoot.io), Nominatim's reverse geocoding (nominatim.openstreetmap.org), AutoNavi's map
// tiles (webrd01.is.autonavi.com) and the licence server (activation-server.example).
// One JDK-only HTTPS server on 127.0.0.1:443; stubs/hosts points those names here and
// stubs/truststore.p12 trusts its certificate. Every answer is computed from the request and from
// stubs/server/places.tsv. Run from the project's root: java stubs/server/StandInServer.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    record Place(String name, String address, String province, String city, String district,
                 Double lat, Double lon, String category) {
        double[] wgs() {
            return new double[]{lat, lon};
        }
    }

    static List<Place> places = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs/server/places.tsv"))) {
            String[] f = line.split("\t", -1);
            if (line.startsWith("#") || f.length < 8) continue;
            places.add(new Place(f[0], f[1], f[2], f[3], f[4], number(f[5]), number(f[6]), f[7]));
        }
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server/keystore.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        route(server, "/v3/place/text", StandInServer::amapPlaces);
        route(server, "/v3/geocode/regeo", StandInServer::amapRegeo);
        route(server, "/api", StandInServer::photon);
        route(server, "/reverse", StandInServer::nominatim);
        route(server, "/activate", q -> refusal(q.get("license").isBlank() ? "missing_license" : "unknown_license"));
        route(server, "/heartbeat", q -> refusal(q.get("token").isBlank() ? "missing_token" : "unknown_token"));
        server.createContext("/appmaptile", StandInServer::tile);
        server.start();
        System.out.println("stand-in server on https://127.0.0.1:443");
    }

    static Double number(String s) {
        return s.isBlank() ? null : Double.valueOf(s);
    }

    /** The request's parameters; a missing one reads as "". */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>() {
            @Override
            public String get(Object key) {
                return getOrDefault(key, "");
            }
        };
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** A JSON endpoint. */
    static void route(HttpsServer server, String path, Function<Map<String, String>, String> answer) {
        server.createContext(path, ex ->
                send(ex, 200, "application/json; charset=utf-8", answer.apply(query(ex)).getBytes(StandardCharsets.UTF_8)));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String refusal(String reason) {
        return "{\"ok\":false,\"reason\":" + str(reason) + "}";
    }

    static List<Place> matching(String keywords) {
        // This is a plain substring match on name or address. Photon and Amap rank full-text
        // matches instead, so near misses find nothing here.
        return places.stream().filter(p -> p.name.contains(keywords) || p.address.contains(keywords))
                .collect(Collectors.toList());
    }

    static boolean validKey(String key) {
        return key.matches("[0-9a-fA-F]{32}");
    }

    static int limit(String s, int fallback) {
        return s.matches("\\d+") ? Integer.parseInt(s) : fallback;
    }

    /** Amap /v3/place/text: GCJ-02 "lon,lat" locations, optionally in a city or by distance. */
    static String amapPlaces(Map<String, String> q) {
        if (!validKey(q.get("key"))) return "{\"status\":\"0\",\"info\":\"INVALID_USER_KEY\",\"pois\":[]}";
        List<Place> found = matching(q.get("keywords"));
        String city = q.get("city");
        if (!city.isEmpty() && "true".equals(q.get("citylimit"))) found.removeIf(p -> !p.city.startsWith(city));
        String[] at = q.get("location").split(",");
        if (at.length == 2 && "distance".equals(q.get("sortrule"))) {
            double[] here = {Double.parseDouble(at[1]), Double.parseDouble(at[0])};
            found.removeIf(p -> p.lat == null);
            found.sort(Comparator.comparingDouble(p -> distance(gcj(p), here)));
        }
        // Only offset limits the list. Amap's page parameter is ignored, so every request gets the
        // first page.
        String pois = found.stream().limit(limit(q.get("offset"), 20)).map(p -> {
            double[] g = p.lat == null ? null : gcj(p);
            String location = g == null ? "" : String.format("%.6f,%.6f", g[1], g[0]);
            return "{\"name\":" + str(p.name) + ",\"location\":" + str(location) + ",\"address\":" + str(p.address)
                    + ",\"pname\":" + str(p.province) + ",\"cityname\":" + str(p.city) + ",\"adname\":" + str(p.district) + "}";
        }).collect(Collectors.joining(","));
        return "{\"status\":\"1\",\"info\":\"OK\",\"count\":\"" + found.size() + "\",\"pois\":[" + pois + "]}";
    }

    /** Amap /v3/geocode/regeo: the formatted address of the place nearest a GCJ-02 "lon,lat". */
    static String amapRegeo(Map<String, String> q) {
        if (!validKey(q.get("key"))) return "{\"status\":\"0\",\"info\":\"INVALID_USER_KEY\"}";
        String[] at = q.get("location").split(",");
        if (at.length != 2) return "{\"status\":\"0\",\"info\":\"INVALID_PARAMS\"}";
        double[] here = {Double.parseDouble(at[1]), Double.parseDouble(at[0])};
        // Answers with the nearest place in the table, however far away it is. Amap's regeo also
        // returns addressComponent.
        Place p = nearest(g -> distance(gcj(g), here));
        String city = p.city.equals(p.province) ? "" : p.city;
        return "{\"status\":\"1\",\"info\":\"OK\",\"regeocode\":{\"formatted_address\":"
                + str(p.province + city + p.district + p.address) + "}}";
    }

    /** Photon /api/: GeoJSON features ([lon, lat], WGS-84), nearest the lat/lon bias first. */
    static String photon(Map<String, String> q) {
        List<Place> found = matching(q.get("q"));
        if (!q.get("lat").isEmpty() && !q.get("lon").isEmpty()) {
            double[] here = {Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon"))};
            // This is a pure distance order, whereas Photon treats lat/lon only as a bias mixed
            // with relevance.
            found.sort(Comparator.comparingDouble(p -> p.lat == null ? Double.MAX_VALUE : distance(p.wgs(), here)));
        }
        String features = found.stream().limit(limit(q.get("limit"), 15)).map(p ->
                "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":["
                        + (p.lat == null ? "" : p.lon + "," + p.lat) + "]},\"properties\":{\"name\":" + str(p.name)
                        + ",\"street\":" + str(p.address) + ",\"district\":" + str(p.district) + ",\"city\":" + str(p.city)
                        + ",\"county\":" + str(p.district) + ",\"state\":" + str(p.province) + ",\"country\":\"中国\""
                        + ",\"osm_value\":" + str(p.category) + "}}").collect(Collectors.joining(","));
        return "{\"type\":\"FeatureCollection\",\"features\":[" + features + "]}";
    }

    /** Nominatim /reverse: the display name of the place nearest a WGS-84 lat/lon. */
    static String nominatim(Map<String, String> q) {
        double[] here = {Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon"))};
        Place p = nearest(g -> distance(g.wgs(), here));
        String city = p.city.equals(p.province) ? "" : p.city + ", ";
        // Only display_name is returned, whereas Nominatim also gives lat, lon and other fields.
        return "{\"display_name\":" + str(p.name + ", " + p.address + ", " + p.district + ", " + city + p.province + ", 中国") + "}";
    }

    static Place nearest(java.util.function.ToDoubleFunction<Place> distance) {
        return places.stream().filter(p -> p.lat != null).min(Comparator.comparingDouble(distance)).orElseThrow();
    }

    /** Planar degrees, longitude scaled by the latitude: enough to rank places. */
    static double distance(double[] a, double[] b) {
        return Math.hypot(a[0] - b[0], (a[1] - b[1]) * Math.cos(Math.toRadians(b[0])));
    }

    /** AutoNavi /appmaptile: a 256×256 PNG of one colour made from x, y and z; 404 outside the zoom's range. */
    static void tile(HttpExchange ex) throws java.io.IOException {
        Map<String, String> q = query(ex);
        int x = limit(q.get("x"), -1), y = limit(q.get("y"), -1), z = limit(q.get("z"), -1);
        if (z < 0 || z > 18 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        // The tile is a flat colour rather than map imagery.
        g.setColor(new Color((x * 67 + z * 23) & 0xff, (y * 89 + z * 41) & 0xff, 96 + ((x + y) & 1) * 96));
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    /** WGS-84 → GCJ-02 as [lat, lon] (Amap's data are GCJ-02); outside mainland China unchanged. */
    static double[] gcj(Place p) {
        double lat = p.lat, lon = p.lon;
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) return new double[]{lat, lon};
        double a = 6378245.0, ee = 0.00669342162296594323, x = lon - 105.0, y = lat - 35.0, pi = Math.PI;
        double wave = (20 * Math.sin(6 * x * pi) + 20 * Math.sin(2 * x * pi)) * 2 / 3;
        double dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + wave
                + (20 * Math.sin(y * pi) + 40 * Math.sin(y / 3 * pi)) * 2 / 3
                + (160 * Math.sin(y / 12 * pi) + 320 * Math.sin(y * pi / 30)) * 2 / 3;
        double dLon = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + wave
                + (20 * Math.sin(x * pi) + 40 * Math.sin(x / 3 * pi)) * 2 / 3
                + (150 * Math.sin(x / 12 * pi) + 300 * Math.sin(x / 30 * pi)) * 2 / 3;
        double rad = lat / 180 * pi, magic = 1 - ee * Math.sin(rad) * Math.sin(rad);
        dLat = dLat * 180 / (a * (1 - ee) / (magic * Math.sqrt(magic)) * pi);
        dLon = dLon * 180 / (a / Math.sqrt(magic) * Math.cos(rad) * pi);
        return new double[]{lat + dLat, lon + dLon};
    }
}
