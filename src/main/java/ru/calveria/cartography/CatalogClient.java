/*
 * Reads chart catalogs as JSON, either bundled in app assets or fetched over HTTPS, into Area
 * records keyed by id in file order. read caps the size, checks the format tag, silently drops
 * entries with invalid fields, and rejects duplicate ids. list fetches the remote catalog and
 * keeps only the asset entries whose version, size and hash the remote one repeats exactly.
 */
package ru.calveria.cartography;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CatalogClient {
    static final String ORIGIN = "https://maps.harbor-charts.example";
    /**
     * Byte cap applied to asset and network catalogs alike, both by the header check and while
     * reading.
     */
    private static final int MAX_BYTES = 65_536;

    static final class Area {
        final String id, title, sha256;
        final int version, bytes;
        /** Bbox WGS84 {minLon, minLat, maxLon, maxLat}; null если каталог не объявил. */
        final double[] bounds;

        /**
         * Builds an area without bounds.
         */
        Area(String id, String title, int version, int bytes, String sha256) {
            this(id, title, version, bytes, sha256, null);
        }

        Area(String id, String title, int version, int bytes, String sha256, double[] bounds) {
            this.bounds = bounds;
            this.id = id;
            this.title = title;
            this.version = version;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }

    /** Каталог из ресурсов приложения. */
    static Map<String, Area> trusted(Context context) throws IOException {
        // try-with-resources closes the asset stream even when parsing fails.
        try (InputStream input = context.getAssets().open("chart-catalog.json")) {
            return read(input);
        }
    }

    /** Предыдущая версия каталога из ресурсов приложения. */
    static Map<String, Area> previous(Context context) throws IOException {
        try (InputStream input = context.getAssets().open("chart-catalog-v1.json")) {
            return read(input);
        }
    }

    /** Локальные участки, которые удалённый каталог объявляет с той же версией, размером и хешем. */
    static List<Area> list(Map<String, Area> trusted) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL(ORIGIN + "/catalog.json").openConnection();
        try {
            // Redirects are not followed, and any redirect status is not 200, so it throws.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setRequestProperty("Accept", "application/json");
            // An unknown length (-1) passes here; read still enforces the cap while streaming.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLength() > MAX_BYTES) throw new IOException();
            try (InputStream input = connection.getInputStream()) {
                Map<String, Area> remote = read(input);
                List<Area> available = new ArrayList<>();
                // Iterates the asset entries, so the result keeps their order and ids only in the
                // remote catalog are ignored.
                for (Area area : trusted.values()) {
                    Area advertised = remote.get(area.id);
                    if (advertised != null && advertised.version == area.version
                            && advertised.bytes == area.bytes
                            && advertised.sha256.equals(area.sha256)) available.add(area);
                }
                return available;
            }
        } finally {
            // Runs on both success and exception.
            connection.disconnect();
        }
    }

    private static Map<String, Area> read(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] block = new byte[4096];
        int count;
        while ((count = input.read(block)) != -1) {
            // The check comes before the write, so the buffer never exceeds the cap: with 63,488
            // bytes held, a 4,096-byte chunk is refused because only 2,048 remain.
            if (count > MAX_BYTES - buffer.size())
                throw new IOException("Каталог слишком большой");
            buffer.write(block, 0, count);
        }
        try {
            JSONObject root = new JSONObject(new String(
                    buffer.toByteArray(), StandardCharsets.UTF_8));
            if (!"calveria-catalog/v1".equals(root.getString("format"))) throw new IOException();
            JSONArray maps = root.getJSONArray("maps");
            LinkedHashMap<String, Area> result = new LinkedHashMap<>();
            for (int i = 0; i < maps.length(); i++) {
                JSONObject map = maps.getJSONObject(i);
                String parsedId = map.getString("id");
                String title = map.getString("title");
                String sha256 = map.getString("sha256");
                long parsedBytes = map.getLong("bytes");
                int parsedVersion = map.getInt("version");
                // An invalid entry is skipped instead of failing the whole catalog. The byte bound
                // keeps the later int cast exact.
                if (!parsedId.matches("[a-z0-9][a-z0-9-]{0,63}")
                        || !sha256.matches("[0-9a-f]{64}")
                        || parsedBytes <= 0 || parsedBytes > 73_400_320
                        || parsedVersion <= 0 || title.isEmpty()
                        || title.length() > 100) continue;
                double[] bounds = null;
                JSONArray box = map.optJSONArray("bounds");
                // Bounds are optional; a wrong length or an invalid range leaves them null but
                // keeps the area.
                if (box != null && box.length() == 4) {
                    double minLon = box.getDouble(0), minLat = box.getDouble(1);
                    double maxLon = box.getDouble(2), maxLat = box.getDouble(3);
                    if (minLon >= -180 && minLon < maxLon && maxLon <= 180
                            && minLat > -90 && minLat < maxLat && maxLat < 90) {
                        bounds = new double[] {minLon, minLat, maxLon, maxLat};
                    }
                }
                Area area = new Area(parsedId, title, parsedVersion, (int) parsedBytes, sha256, bounds);
                // Only accepted entries are checked, so a duplicate id fails the whole read.
                if (result.put(parsedId, area) != null)
                    throw new IOException("Повтор участка в каталоге");
            }
            return result;
        } catch (JSONException exception) {
            throw new IOException("Не удалось прочитать каталог", exception);
        }
    }
}
