/*
 * Keeps cached wind-forecast JSON for the grid cells under a chart's visible area and refreshes
 * stale cells from a web service on a worker thread. camera() picks a grid level and the ordered
 * cell keys in view, stores them as the wanted list, bumps generation, notifies through changed
 * and schedules load(). load() runs on the main looper, selects cells older than 30 minutes that
 * are not backing off, and downloads them one at a time. Each result is stored in
 * SharedPreferences as the cell body plus an "at:" timestamp, and updates are posted back to the
 * main thread. points() reads the cached bodies of the wanted cells, and generation lets a running
 * worker notice that wanted was replaced.
 */
package ru.calveria.cartography;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class WindForecast {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final SharedPreferences cache;
    private final Runnable changed;
    private final HashMap<String, Long> retry = new HashMap<String, Long>();
    private List<String> wanted = Collections.emptyList();
    /**
     * Read by the worker thread. It is incremented whenever wanted is replaced or cleared.
     */
    private volatile int generation;
    /**
     * Only touched on the main thread. It keeps a second load() from starting while a worker runs.
     */
    private boolean fetching;
    int level;

    WindForecast(SharedPreferences cache, Runnable changed) {
        this.cache = cache;
        this.changed = changed;
    }

    private static int row(double lat, int rows) {
        // Maps -90..90 onto 0..rows and clamps the result. At level 0, latitude 90 gives
        // floor(180*2250/180)=2250, which is clamped to 2249.
        int row = (int) Math.floor((lat + 90.0) * rows / 180.0);
        return Math.max(0, Math.min(rows - 1, row));
    }

    private static int column(double lon, int columns) {
        // Not wrapped here, so callers apply floorMod. Longitude -181 with 2880 columns gives -8,
        // which floorMod turns into 2872.
        return (int) Math.floor((lon + 180.0) * columns / 360.0);
    }

    // Cell key "level/column/row"; the grid halves in each direction per level.
    static String key(int level, double lon, double lat) {
        // Level 0 has 2880 by 2250 cells. Level 7 has 22 by 17, because the shifts truncate.
        int columns = 2880 >> level;
        int rows = 2250 >> level;
        return level + "/" + Math.floorMod(column(lon, columns), columns) + "/" + row(lat, rows);
    }

    void camera(ChartView chart) {
        if (chart.getWidth() == 0 || chart.getHeight() == 0) return;
        int level = 0;
        double minLon = Double.POSITIVE_INFINITY, maxLon = Double.NEGATIVE_INFINITY,
                minLat = Double.POSITIVE_INFINITY, maxLat = Double.NEGATIVE_INFINITY;
        double[] world = new double[2];
        for (int j = 0; j < 4; j++) {
            // j from 0 to 3 samples the corners (0,0), (w,0), (0,h) and (w,h).
            chart.mapCoordinate((j & 1) * chart.getWidth(), (j >> 1) * chart.getHeight(), world);
            minLon = Math.min(minLon, world[0]); maxLon = Math.max(maxLon, world[0]);
            minLat = Math.min(minLat, world[1]); maxLat = Math.max(maxLat, world[1]);
        }
        // Coarsen until the visible area spans at most about four cells each way.
        while (level < 7 && ((maxLon - minLon) * (2880 >> level) / 360.0 > 4
                || (maxLat - minLat) * (2250 >> level) / 180.0 > 4)) level++;
        int columns = 2880 >> level;
        int rows = 2250 >> level;
        int firstRow = row(minLat, rows);
        int lastRow = row(maxLat, rows);
        int firstColumn = column(minLon, columns);
        int lastColumn = column(maxLon, columns);
        LinkedHashSet<String> cells = new LinkedHashSet<String>();
        // The centre cell is added first, so it leads the list and is fetched first. The set keeps
        // insertion order and drops duplicates.
        cells.add(key(level, chart.centerLongitude(), chart.centerLatitude()));
        for (int row = firstRow; row <= lastRow; row++)
            for (int column = firstColumn; column <= lastColumn; column++)
                cells.add(level + "/" + Math.floorMod(column, columns) + "/" + row);
        ArrayList<String> list = new ArrayList<String>(cells);
        // An identical list in the same order means nothing changed, so pending timers are left
        // alone.
        if (list.equals(wanted)) return;
        this.level = level;
        wanted = list;
        // A running worker compares against this value and stops before its next download.
        ++generation;
        changed.run();
        // This 280 ms delay debounces rapid camera moves into a single load.
        schedule(280);
    }

    void stop() {
        ++generation;
        wanted = Collections.emptyList();
        ui.removeCallbacks(start);
    }

    boolean loading() {
        return fetching;
    }

    List<JSONObject> points() {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        for (String key : wanted) {
            try {
                String body = cache.getString(key, "");
                // The empty default marks a cell that was never fetched. Cached bodies that fail
                // to parse are skipped.
                if (!body.isEmpty()) list.add(new JSONObject(body));
            } catch (JSONException ignored) {
            }
        }
        return list;
    }

    private void schedule(long delay) {
        ui.removeCallbacks(start);
        // Removing the callback first leaves at most one pending start.
        if (!wanted.isEmpty()) ui.postDelayed(start, delay);
    }

    void refresh() {
        schedule(0);
    }

    private final Runnable start = this::load;

    private void load() {
        if (fetching || wanted.isEmpty()) return;
        long now = System.currentTimeMillis() / 1000;
        ArrayList<String> stale = new ArrayList<String>();
        for (String key : wanted) {
            // A missing timestamp reads as 0, which makes the cell look very old.
            long age = now - cache.getLong("at:" + key, 0);
            // A cell needs reloading once its age reaches 1800 seconds, unless retry holds a later
            // epoch second.
            if (age >= 1800 && now >= retry.getOrDefault(key, 0L)) stale.add(key);
        }
        if (stale.isEmpty()) return;
        int gen = generation;
        fetching = true;
        new Thread(() -> {
            for (String key : stale) {
                if (gen != generation) break;
                JSONObject value = download(key);
                // The stored time is the `now` captured when load() began, not the moment of the
                // download.
                if (value != null) cache.edit().putString(key, value.toString())
                        .putLong("at:" + key, now).apply();
                ui.post(() -> {
                    // A failed cell waits 60 seconds before it is tried again.
                    if (value == null) retry.put(key, now + 60);
                    else retry.remove(key);
                    if (gen == generation) changed.run();
                });
                // Cells left after a failure are picked up by the rescheduled load.
                if (value == null) break;
            }
            trim();
            ui.post(() -> {
                fetching = false;
                if (!wanted.isEmpty()) {
                    changed.run();
                    // A rescheduled load with nothing stale left returns at once. The short delay
                    // applies when wanted changed during the fetch.
                    schedule(gen == generation ? 3000 : 100);
                }
            });
        }, "wind-cells").start();
    }

    // Keeps only the 160 most recently fetched cells once the cache grows too large.
    private void trim() {
        Map<String, ?> all = cache.getAll();
        // Each cell uses two entries, so 384 entries is about 192 cells.
        if (all.size() <= 384) return;
        ArrayList<String> stamps = new ArrayList<String>();
        for (String key : all.keySet()) if (key.startsWith("at:")) stamps.add(key);
        // Timestamps sort oldest first. Removing the first size-160 of them keeps the 160 newest,
        // and substring(3) strips "at:" to reach the body key.
        stamps.sort((first, second) -> Long.compare(((Long) all.get(first)), ((Long) all.get(second))));
        SharedPreferences.Editor edit = cache.edit();
        for (int j = 0; j < stamps.size() - 160; j++) {
            edit.remove(stamps.get(j)).remove(stamps.get(j).substring(3));
        }
        edit.apply();
    }

    private static JSONObject download(String key) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL("https://forecast.nauticdemo.example/api/v1/weather/"
                    + key).openConnection();
            connection.setConnectTimeout(6500);
            connection.setReadTimeout(13000);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                for (int read; (read = input.read(chunk)) != -1;) {
                    // A body larger than 64 KiB is discarded.
                    if (out.size() + read > 65536) return null;
                    out.write(chunk, 0, read);
                }
                JSONObject value = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                // getJSONArray throws when hours is missing or not an array. The catch turns that
                // into null as well.
                return value.has("lat") && value.has("lon") && value.has("updated")
                        && value.getJSONArray("hours").length() > 0 ? value : null;
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
