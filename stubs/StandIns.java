// Stand-in for the outside servers that Expert Boat MAP names, for this machine only: one HTTPS
// server that answers by the Host header. Not the real services.
//  - forecast.nauticdemo.example  /api/v1/weather/<level>/<column>/<row>: a plain stand-in; a
//    48-hour wind forecast for the cell's centre, computed from the cell key and the clock.
//  - services.arcgisonline.com  /ArcGIS/rest/services/World_Imagery/MapServer/tile/<z>/<y>/<x>:
//    a plain stand-in; a 256x256 JPEG per tile, coloured from its address, with cache headers.
//  - maps.harbor-charts.example  /catalog.json: the catalog file given on the command line.
//  - downloads.vendor.example  /app/release.json and /app/Offline-Charts-X.Y.Z.apk: the newest
//    installer in a folder, described with its size and SHA-256 computed from the file.
// Run: java StandIns.java <keystore.p12> <password> <port> <catalog.json> <release folder>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIns {
    private static final Pattern CELL = Pattern.compile("/api/v1/weather/(\\d)/(\\d{1,4})/(\\d{1,4})");
    private static final Pattern TILE = Pattern.compile(
            "/ArcGIS/rest/services/World_Imagery/MapServer/tile/(\\d{1,2})/(\\d{1,7})/(\\d{1,7})");
    private static final Pattern INSTALLER = Pattern.compile("/app/([A-Za-z0-9.-]+\\.apk)");
    private static Path catalog;
    private static Path releases;

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(args[0])) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        catalog = Path.of(args[3]);
        releases = Path.of(args[4]);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[2])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandIns::answer);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("stand-ins listening on " + args[2]);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Matcher match;
            if (host.equals("forecast.nauticdemo.example") && (match = CELL.matcher(path)).matches()) {
                String body = forecast(Integer.parseInt(match.group(1)), Integer.parseInt(match.group(2)),
                        Integer.parseInt(match.group(3)));
                send(exchange, body == null ? 404 : 200, "application/json",
                        body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("services.arcgisonline.com") && (match = TILE.matcher(path)).matches()) {
                int zoom = Integer.parseInt(match.group(1));
                long y = Long.parseLong(match.group(2)), x = Long.parseLong(match.group(3));
                if (zoom > 19 || x >= 1L << zoom || y >= 1L << zoom) {
                    send(exchange, 404, "text/plain", new byte[0]);
                    return;
                }
                exchange.getResponseHeaders().set("Cache-Control", "max-age=86400");
                exchange.getResponseHeaders().set("ETag", "\"" + zoom + "-" + y + "-" + x + "\"");
                send(exchange, 200, "image/jpeg", tile(zoom, y, x));
            } else if (host.equals("maps.harbor-charts.example") && path.equals("/catalog.json")) {
                send(exchange, 200, "application/json", Files.readAllBytes(catalog));
            } else if (host.equals("downloads.vendor.example") && path.equals("/app/release.json")
                    && release() != null) {
                send(exchange, 200, "application/json", release().getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("downloads.vendor.example") && (match = INSTALLER.matcher(path)).matches()
                    && Files.isRegularFile(releases.resolve(match.group(1)))) {
                send(exchange, 200, "application/vnd.android.package-archive",
                        Files.readAllBytes(releases.resolve(match.group(1))));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        }
    }

    /** Describes the newest Offline-Charts-X.Y.Z.apk in the folder, or null when there is none. */
    static String release() throws IOException {
        Path newest = null;
        int newestCode = -1;
        try (var files = Files.list(releases)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Matcher name = Pattern.compile("Offline-Charts-(\\d+)\\.(\\d+)\\.(\\d+)\\.apk")
                        .matcher(file.getFileName().toString());
                if (!name.matches()) continue;
                int code = Integer.parseInt(name.group(1)) * 10000 + Integer.parseInt(name.group(2)) * 100
                        + Integer.parseInt(name.group(3));
                if (code > newestCode) {
                    newest = file;
                    newestCode = code;
                }
            }
        }
        if (newest == null) return null;
        byte[] installer = Files.readAllBytes(newest);
        String version = newest.getFileName().toString().replaceAll("Offline-Charts-|\\.apk", "");
        try {
            StringBuilder sha = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(installer)) {
                sha.append(String.format("%02x", b));
            }
            return String.format(Locale.ROOT, "{\"package\":\"ru.calveria.cartography\",\"versionCode\":%d,"
                    + "\"versionName\":\"%s\",\"sha256\":\"%s\",\"bytes\":%d}",
                    newestCode, version, sha, installer.length);
        } catch (java.security.NoSuchAlgorithmException missing) {
            throw new IOException(missing);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    /** The cell's centre with 49 hourly entries from this hour on: [valid, speed, from, air, rain]. */
    static String forecast(int level, int column, int row) {
        int columns = 2880 >> level, rows = 2250 >> level;
        if (level > 7 || column >= columns || row >= rows) return null;
        double lon = (column + 0.5) * 360.0 / columns - 180, lat = (row + 0.5) * 180.0 / rows - 90;
        long now = System.currentTimeMillis() / 1000, first = now / 3600 * 3600;
        StringBuilder hours = new StringBuilder();
        for (int h = 0; h <= 48; h++) {
            long valid = first + h * 3600L;
            double phase = column * 0.7 + row * 1.3 + valid / 3600.0 * 0.25;
            double speed = 3 + 6 * (0.5 + 0.5 * Math.sin(phase));
            double from = ((column * 37 + row * 53 + valid / 3600 * 5) % 360 + 360) % 360;
            double air = 12 + 6 * Math.sin(phase / 3);
            if (h > 0) hours.append(',');
            hours.append(String.format(Locale.ROOT, "[%d,%.1f,%.0f,%.1f", valid, speed, from, air));
            if ((valid / 3600 + column + row) % 6 == 0) {
                hours.append(String.format(Locale.ROOT, ",[1,\"rain\",%.1f]", 0.2 + speed / 10));
            }
            hours.append(']');
        }
        return String.format(Locale.ROOT, "{\"lon\":%.5f,\"lat\":%.5f,\"updated\":%d,\"hours\":[%s]}",
                lon, lat, now, hours);
    }

    /** A solid tile whose colour follows its address, with a darker square marking its zoom. */
    static byte[] tile(int zoom, long y, long x) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D paint = image.createGraphics();
        // Unlike the real World Imagery service, which returns aerial and satellite photographs,
        // this stub gives every valid tile the same flat picture whose colour depends only on x, y
        // and zoom, so the tile shows nothing of the place it covers.
        paint.setColor(new Color(60 + (int) (x * 37 % 80), 110 + (int) (y * 53 % 70), 70 + zoom * 6));
        paint.fillRect(0, 0, 256, 256);
        paint.setColor(paint.getColor().darker());
        paint.fillRect(96, 96, 64, 64);
        paint.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
