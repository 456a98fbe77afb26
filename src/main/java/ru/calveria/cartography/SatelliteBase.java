/*
 * Streams satellite imagery tiles in Web Mercator layout for the chart's vector base layer.
 * request turns the visible bounds and resolution into a short list of tile keys, and one
 * background worker fills them in order from a local tile store, an older HTTP response cache, and
 * then the network. Decoded tiles live in a small least-recently-used memory map. publish turns
 * that map into an immutable snapshot array, using cached parent or child tiles where the exact
 * tile is missing, and draw reads the array on the UI thread without locking. A generation
 * counter, raised on every new request, makes results from an older worker pass get dropped, and
 * close stops all further work.
 */
package ru.calveria.cartography;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.http.HttpResponseCache;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class SatelliteBase implements ChartView.VectorBase {
    static final String ESRI_SOURCE = "https://www.arcgis.com/home/item.html?id=10df2279f9684e4a9f6a7f08febac2a9";
    static final String ESRI_ATTRIBUTION = "Esri, Vantor, Earthstar Geographics, and the GIS User Community";
    private static final String ENDPOINT = "https://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/";
    /**
     * MAX_TILES caps the tiles requested per view, MEMORY_TILES caps decoded bitmaps held in
     * memory, and MAX_BYTES (384 KiB) caps one downloaded tile body.
     */
    private static final int MAX_ZOOM = 19, MAX_TILES = 24, MEMORY_TILES = 56, MAX_BYTES = 393_216;
    private static final long NETWORK_FRAME_INTERVAL_MS = 1_250L;
    /**
     * Web Mercator latitude limit where the projected world becomes square; latitudes beyond it
     * are clamped before projecting.
     */
    private static final double LIMIT_LAT = 85.0511287798066;

    private final Context application;
    private final Runnable changed;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable deliverChange = this::deliverChange;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Access-ordered, so iteration starts at the least recently read or written tile, which
     * remember evicts first; even publish's get calls refresh a tile's position.
     */
    private final LinkedHashMap<Long, Tile> memory = new LinkedHashMap<>(64, 0.75f, true);
    /**
     * Insertion-ordered map from tile key to the elapsedRealtime moment before which that tile is
     * not refetched; it is used only on the worker thread and is capped at 256 entries by dropping
     * the oldest.
     */
    private final LinkedHashMap<Long, Long> unavailable = new LinkedHashMap<>();
    private List<Long> wanted = Collections.emptyList();
    private ScheduledFuture<?> wake;
    private boolean working, closed, disconnected, noticePosted, cacheChecked, legacyAvailable;
    /**
     * backoff, nextNetwork and disconnected form a global network backoff that only the worker
     * updates; generation is read and written under the instance lock.
     */
    private long generation, backoff = 8_000, nextNetwork, lastNetworkFrame;
    /**
     * Replaced as a whole array and never changed in place, so draw can read it from another
     * thread without the lock.
     */
    private volatile Tile[] snapshot = new Tile[0];
    private SatelliteTileStore store;

    SatelliteBase(Context context, Runnable changed) { application = context.getApplicationContext(); this.changed = changed; }

    /**
     * Runs on the worker at most once. A persistent store goes in the no-backup directory. An
     * existing legacy cache directory is installed as the process-wide HttpResponseCache, guarded
     * by the class lock because that cache is global. A failed install leaves legacyAvailable
     * false.
     */
    private void openStores() {
        if (cacheChecked) return;
        cacheChecked = true;
        File backup = application.getNoBackupFilesDir();
        if (backup != null) store = new SatelliteTileStore(new File(backup, "world-imagery-v1"));
        File legacy = new File(application.getCacheDir(), "world-imagery-http");
        if (!legacy.isDirectory()) return;
        synchronized (SatelliteBase.class) {
            try {
                if (HttpResponseCache.getInstalled() == null)
                    HttpResponseCache.install(legacy, 96L * 1024 * 1024);
                legacyAvailable = true;
            } catch (IOException | SecurityException ignored) {}
        }
    }

    boolean hasImagery() { return snapshot.length > 0; }

    /**
     * Packs x in bits 0-20, y in bits 21-41 and zoom above them, so zoom 19 (2^19 columns) fits;
     * sorting keys puts all coarser zooms first.
     */
    private static long key(int zoom, int x, int y) { return ((long) zoom << 42) | ((long) y << 21) | x; }
    private static int zoom(long key) { return (int) (key >>> 42); }
    private static int column(long key) { return (int) (key & 0x1f_ffff); }
    private static int row(long key) { return (int) ((key >>> 21) & 0x1f_ffff); }

    /**
     * Clamps into 0..size-1; for example, a fraction of exactly 1.0 with size 4 gives 4, which
     * becomes 3.
     */
    private static int index(double fraction, int size) {
        return Math.min(size - 1, Math.max(0, (int) Math.floor(fraction * size)));
    }

    /**
     * Fraction of the Mercator map height from the north edge: 0 at the north limit, 0.5 at the
     * equator, 1 at the south limit.
     */
    private static double fractionY(double latitude) {
        double sine = Math.sin(Math.toRadians(
                Math.max(-LIMIT_LAT, Math.min(LIMIT_LAT, latitude))));
        return .5 - Math.log((1 + sine) / (1 - sine)) / (4 * Math.PI);
    }

    /**
     * Inverse of fractionY for a tile row edge; y = 0 gives about 85.05 degrees and y = size/2
     * gives 0.
     */
    private static double latitude(int y, int size) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2. * y / size))));
    }

    /** Chooses only a small set of tiles that match the requested screen resolution. */
    static List<Long> coverage(double[] bounds, double metersPerPixel) {
        // Bounds hold west, south, east and north; an optional 8 more values give four
        // screen-corner longitude/latitude pairs that form the viewport polygon.
        if (bounds == null || bounds.length < 4 || !Double.isFinite(metersPerPixel)
                || metersPerPixel <= 0) return Collections.emptyList();
        for (int i = 0; i < 4; i++) if (!Double.isFinite(bounds[i])) return Collections.emptyList();
        double west = Math.max(-180, bounds[0]), east = Math.min(180, bounds[2]);
        double south = Math.max(-LIMIT_LAT, bounds[1]), north = Math.min(LIMIT_LAT, bounds[3]);
        if (west >= east || south >= north) return Collections.emptyList();
        double[] screen = null;
        if (bounds.length == 12) {
            screen = new double[8];
            for (int i = 0; i < 8; i++) {
                if (!Double.isFinite(bounds[4 + i])
                        || !Double.isFinite(bounds[5 + i]))
                    return Collections.emptyList();
                // Each corner pair becomes x and y fractions; the loop advances i twice per pair,
                // and latitude is clamped to 89.999 so tan stays finite.
                screen[i] = (bounds[4 + i] + 180) / 360;
                screen[i + 1] = .5 - Math.log(Math.tan(Math.PI / 4
                        + Math.toRadians(Math.max(-89.999,
                        Math.min(89.999, bounds[5 + i]))) / 2)) / (2 * Math.PI);
                i++;
            }
        }
        // Mercator level 0 is 156543.034 m/px at the equator.
        double zoomValue = Math.log(156_543.033928
                / (1.0033640898210048 * metersPerPixel)) / Math.log(2);
        // Starts from the rounded ideal zoom and steps coarser until the tiles fit. At zoom 0
        // there is one tile, so the loop always returns there at the latest.
        for (int zoom = Math.max(0, Math.min(MAX_ZOOM, (int) Math.round(zoomValue))); ; zoom--) {
            int size = 1 << zoom;
            // nextDown keeps an east or south edge that falls exactly on a tile boundary from
            // pulling in the next tile.
            int left = index((west + 180) / 360, size), right = index(Math.nextDown((east + 180) / 360), size);
            int top = index(fractionY(north), size), bottom = index(Math.nextDown(fractionY(south)), size);
            right = Math.max(left, right);
            bottom = Math.max(top, bottom);
            // With a viewport polygon, the bounding box may hold up to 96 tiles, because the
            // polygon test below can cut it down to the 24 that are allowed; if it cannot, the
            // next coarser zoom is tried.
            if ((long) (right - left + 1) * (bottom - top + 1) <= (screen == null ? MAX_TILES : 96)) {
                List<Long> keys = new ArrayList<>();
                for (int y = top; y <= bottom; y++)
                    for (int x = left; x <= right; x++)
                        if (screen == null || intersectsViewport(screen, x, y, size))
                            keys.add(key(zoom, x, y));
                if (keys.size() <= MAX_TILES) {
                    double centerX = (left + right) * .5, centerY = (top + bottom) * .5;
                    // Tiles nearest the box centre come first, so the worker loads the middle of
                    // the screen before the edges.
                    keys.sort(Comparator.comparingDouble(candidate ->
                            Math.hypot(column((long) candidate) - centerX, row((long) candidate) - centerY)));
                    return keys;
                }
            }
        }
    }

    // Convex-polygon test: a tile is rejected when its corner furthest inside still lies outside one edge.
    private static boolean intersectsViewport(double[] polygon, int x, int y, int size) {
        // The polygon is treated as four edges in fraction space scaled to tile units at this
        // zoom; the last edge wraps back to the first corner.
        for (int edge = 0; edge < 8; edge += 2) {
            int next = (edge + 2) % 8;
            double startX = polygon[edge] * size, startY = polygon[edge + 1] * size;
            double deltaX = polygon[next] * size - startX, deltaY = polygon[next + 1] * size - startY;
            // Chooses the tile corner that lies furthest toward the interior of this edge, based
            // on the sign of the edge direction.
            double tileX = deltaY < 0 ? x + 1. : x, tileY = deltaX > 0 ? y + 1. : y;
            // Positive means this tile sits on the interior side for the clockwise-screen polygon.
            double side = deltaX * (tileY - startY) - deltaY * (tileX - startX);
            // The small margin also rejects tiles that only touch an edge.
            if (side <= 1.e-10) return false;
        }
        return true;
    }

    synchronized void request(double[] bounds, double metersPerPixel) {
        if (closed) return;
        List<Long> next = coverage(bounds, metersPerPixel);
        // An unchanged view causes no work; otherwise the generation bump makes any pass already
        // in flight drop its results in remember.
        if (next.equals(wanted)) return;
        generation++;
        // Expired tiles are dropped so they are not shown as current for the new view.
        memory.entrySet().removeIf(entry -> !entry.getValue().policy.fresh(System.currentTimeMillis()));
        wanted = next;
        publish();
        // While a pass is running, its finally block notices that wanted changed and reschedules
        // itself.
        if (!working) schedule(0);
    }

    /**
     * Keeps at most one pending wake-up. The executor has a single thread, so pump passes never
     * overlap.
     */
    private void schedule(long delay) {
        if (wake != null) wake.cancel(false);
        wake = worker.schedule(this::pump, Math.max(0, delay), TimeUnit.MILLISECONDS);
    }

    private void publish() {
        TreeMap<Long, Tile> sorted = new TreeMap<>();
        Set<Long> missing = new HashSet<>();
        // Walks up the parent chain for each wanted tile. For example, a missing z10 (545, 350)
        // falls back to z9 (272, 175), then z8 (136, 87), until a cached tile is found.
        for (long requested : wanted) {
            long candidate = requested;
            int x = column(candidate), y = row(candidate), z = zoom(candidate);
            while (z >= 0) {
                Tile tile = memory.get(candidate = key(z, x, y));
                if (tile != null) { sorted.put(candidate, tile); break; }
                if (candidate == requested) missing.add(requested);
                z--; x >>= 1; y >>= 1;
            }
        }
        if (!missing.isEmpty()) {
            // Fill missing tiles with finer cached tiles that lie inside them.
            int level = zoom(wanted.get(0));
            for (Map.Entry<Long, Tile> entry : memory.entrySet()) {
                long stored = entry.getKey();
                int shift = zoom(stored) - level;
                if (shift > 0 && missing.contains(key(level,
                        column(stored) >> shift, row(stored) >> shift)))
                    sorted.put(stored, entry.getValue());
            }
        }
        // The TreeMap orders by key, so coarse fallback tiles are drawn first and finer tiles are
        // painted over them.
        Tile[] next = sorted.values().toArray(new Tile[0]);
        // Tile does not override equals, so this compares references and skips notifying when the
        // same tiles are published again.
        if (Arrays.equals(snapshot, next)) return;
        snapshot = next;
        notifyLater();
    }

    /**
     * Coalesces bursts of changes into at most one callback every 450 ms on the main thread.
     */
    private void notifyLater() {
        if (!noticePosted) { noticePosted = true; main.postDelayed(deliverChange, 450); }
    }

    /**
     * The flag is cleared under the lock, but the callback runs outside it so it can call back
     * into this object.
     */
    private void deliverChange() {
        synchronized (this) { noticePosted = false; if (closed) return; }
        changed.run();
    }

    private void pump() {
        List<Long> requested;
        long currentGeneration;
        // A wake-up can still run after close().
        synchronized (this) {
            if (closed) return;
            wake = null;
            working = true;
            requested = wanted;
            currentGeneration = generation;
        }
        long retry = Long.MAX_VALUE;
        int local = 0, network = 0;
        // Local raster cache first.
        Map<Long, SatelliteTileStore.Entry> stale = new HashMap<>();
        try {
            if (!requested.isEmpty()) {
                openStores();
                local = readLocal(requested, currentGeneration, stale);
            }
            // Tiles already in memory are skipped unless they are only offline placeholders, which
            // still get a network attempt.
            for (Long key : requested) {
                synchronized (this) {
                    if (closed || requested != wanted) break;
                    Tile existing = memory.get(key);
                    if (existing != null && !existing.offline) continue;
                }
                SatelliteTileStore.Entry stored = stale.get(key);
                long now = SystemClock.elapsedRealtime();
                // The tile waits for whichever is later, the global backoff or its own suppression
                // after an absent reply.
                long until = Math.max(nextNetwork,
                        unavailable.getOrDefault(key, 0L));
                if (now < until) {
                    // While the device looks disconnected, a stale local copy is shown as a
                    // placeholder if its policy allows that.
                    if (disconnected && now < nextNetwork) showOffline(key, stored, currentGeneration);
                    retry = Math.min(retry, until);
                    continue;
                }
                network++;
                try {
                    SatelliteTileStore.Entry fresh = fetch(key, stored, false);
                    if (fresh == null) {
                        // The server reported the tile as absent; suppress retries for a while.
                        if (store != null) store.remove(key);
                        synchronized (this) { memory.remove(key); }
                        // Suppression lasts 6 hours (21,600,000 ms).
                        long suppressedUntil = now + 6L * 60 * 60_000;
                        unavailable.put(key, suppressedUntil);
                        if (unavailable.size() > 256) unavailable.remove(
                                unavailable.keySet().iterator().next());
                        retry = Math.min(retry, suppressedUntil);
                    } else {
                        // Decoding comes before the store write, so bytes that fail validation are
                        // never persisted; a failure here goes to the catch below and triggers
                        // backoff.
                        Bitmap decoded = decode(fresh.jpeg);
                        if (store != null) store.write(key, fresh);
                        disconnected = false;
                        backoff = 8_000;
                        nextNetwork = 0;
                        unavailable.remove(key);
                        remember(key, decoded, fresh.policy, currentGeneration, false);
                        synchronized (this) {
                            long frame = SystemClock.elapsedRealtime();
                            // Network tiles are published at most every 1,250 ms, except when
                            // nothing is on screen yet.
                            if (!closed && (snapshot.length == 0 || frame - lastNetworkFrame
                                    >= NETWORK_FRAME_INTERVAL_MS)) {
                                publish();
                                lastNetworkFrame = frame;
                            }
                        }
                    }
                } catch (IOException | SecurityException error) {
                    // Only lookup, socket and timeout errors count as being offline; other
                    // failures such as bad HTTP status still back off but show no offline
                    // placeholders.
                    disconnected = error instanceof UnknownHostException || error instanceof SocketException || error instanceof SocketTimeoutException;
                    if (disconnected) showOffline(key, stored, currentGeneration);
                    nextNetwork = SystemClock.elapsedRealtime() + backoff;
                    // The backoff doubles from 8 s through 16, 32, 64, 128 and 256 s, then stays
                    // at 300 s until a success resets it.
                    backoff = Math.min(300_000, backoff * 2);
                    retry = Math.min(retry, nextNetwork);
                }
            }
        } finally {
            // Any unexpected read/decode exception must still leave the worker recoverable.
            synchronized (this) {
                working = false;
                if (!closed) {
                    if (requested == wanted && !requested.isEmpty()
                            && Log.isLoggable("EBSatellite", Log.DEBUG))
                        Log.d("EBSatellite", "z=" + zoom(requested.get(0))
                                + " visible=" + requested.size()
                                + " freshLocal=" + local + " network=" + network);
                    publish();
                    // retry is an elapsedRealtime moment; schedule clamps a past moment to an
                    // immediate run.
                    if (requested != wanted) schedule(0);
                    else if (retry != Long.MAX_VALUE) schedule(retry - SystemClock.elapsedRealtime());
                }
            }
        }
    }

    /**
     * Returns the number of fresh tiles loaded into memory. Stale entries go into stale, where the
     * network loop uses them for conditional requests and offline placeholders.
     */
    private int readLocal(List<Long> requested, long generation, Map<Long, SatelliteTileStore.Entry> stale) {
        int count = 0;
        for (Long key : requested) {
            synchronized (this) { if (closed || requested != wanted) return count; Tile existing = memory.get(key); if (existing != null && !existing.offline) continue; }
            SatelliteTileStore.Entry entry = store == null ? null : store.read(key);
            try {
                boolean migrated = false;
                // Falls back to the legacy HTTP cache with a cache-only request; a hit is migrated
                // into the new store.
                if (entry == null && legacyAvailable) {
                    entry = fetch(key, null, true);
                    migrated = entry != null;
                }
                if (entry == null) continue;
                if (!entry.policy.fresh(System.currentTimeMillis())) {
                    // Expired tile can be validated later.
                    if (migrated && store != null && entry.policy.mayStore) {
                        decode(entry.jpeg);
                        store.write(key, entry);
                    }
                    stale.put(key, entry);
                    continue;
                }
                Bitmap decoded = decode(entry.jpeg);
                if (migrated && store != null) store.write(key, entry);
                remember(key, decoded, entry.policy, generation, false);
                count++;
            } catch (IOException | SecurityException ignored) {}
        }
        synchronized (this) { if (!closed) publish(); }
        return count;
    }

    /**
     * The tile is marked offline so the network loop keeps trying to replace it.
     */
    private void showOffline(long key, SatelliteTileStore.Entry entry, long generation) {
        if (entry == null || !entry.policy.mayUseDisconnected) return;
        synchronized (this) { if (memory.containsKey(key)) return; }
        try { remember(key, decode(entry.jpeg), entry.policy, generation, true); }
        catch (IOException ignored) {}
    }

    private synchronized void remember(long key, Bitmap image, SatelliteTileStore.Policy policy,
                                       long generation, boolean offline) {
        // Results from a pass that started before the latest request are dropped.
        if (closed || this.generation != generation) return;
        memory.put(key, new Tile(key, image, policy, offline));
        if (memory.size() > MEMORY_TILES) memory.remove(memory.keySet().iterator().next());
    }

    /**
     * Reads until end of stream but throws once the total would pass MAX_BYTES, which covers
     * servers that send no length; the stream is always closed.
     */
    private static byte[] bytes(InputStream source) throws IOException {
        try (InputStream input = source; ByteArrayOutputStream output = new ByteArrayOutputStream(32 * 1024)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) {
                if (output.size() + count > MAX_BYTES) throw new IOException("Oversized satellite tile");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private static SatelliteTileStore.Entry fetch(long key, SatelliteTileStore.Entry stored, boolean cacheOnly)
            throws IOException {
        // The service path orders the parts as zoom/row/column.
        String part = zoom(key) + "/" + row(key) + "/" + column(key);
        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT + part).openConnection();
        try {
            connection.setConnectTimeout(3_800);
            connection.setReadTimeout(5_500);
            // Redirects are not followed, so a 3xx reply falls through to the non-200 IOException.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "CalveRia-Cartography/1.0");
            connection.setUseCaches(cacheOnly);
            // With only-if-cached, HttpResponseCache answers 504 when it holds no copy, which is
            // mapped to null below.
            if (cacheOnly) connection.setRequestProperty("Cache-Control",
                    "only-if-cached, max-stale=" + Integer.MAX_VALUE);
            else {
                connection.setRequestProperty("Accept", "image/jpeg");
                connection.setRequestProperty("Accept-Encoding", "identity");
                // Lets the stored policy add validators, so the server can reply 304 instead of
                // resending the image.
                if (stored != null) stored.policy.validate(connection);
            }
            long sent = System.currentTimeMillis();
            int code = connection.getResponseCode();
            if (cacheOnly && code == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) return null;
            // A 304 reuses the stored bytes under a refreshed policy, but only if a validator was
            // actually sent.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED && stored != null
                    && (!stored.policy.etag.isEmpty() || !stored.policy.modified.isEmpty()))
                return new SatelliteTileStore.Entry(SatelliteTileStore.Policy.response(connection,
                        stored.policy, sent, System.currentTimeMillis()), stored.jpeg);
            // These responses mean an absent tile, not a transport failure.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN
                    || code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE
                    || "true".equalsIgnoreCase(connection.getHeaderField("blank-tile"))) {
                return null;
            }
            // A content length of -1 (unknown) passes here and is limited by bytes instead.
            if (code != HttpURLConnection.HTTP_OK || connection.getContentLength() > MAX_BYTES)
                throw new IOException("Tile HTTP " + code);
            SatelliteTileStore.Policy policy = SatelliteTileStore.Policy.response(connection, null,
                    sent, System.currentTimeMillis());
            return new SatelliteTileStore.Entry(policy, bytes(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A bounds-only pass rejects anything that is not a 256x256 JPEG before allocating pixels;
     * RGB_565 uses 2 bytes per pixel, so each tile takes 131,072 bytes.
     */
    private static Bitmap decode(byte[] jpeg) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (options.outWidth != 256 || options.outHeight != 256
                || !"image/jpeg".equals(options.outMimeType)) throw new IOException("Invalid JPEG tile");
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (decoded == null) throw new IOException("Unreadable JPEG tile");
        return decoded;
    }

    @Override
    public void draw(Canvas canvas, UserMarks.Project x, UserMarks.Project y, float screenScale,
                     double screenToWorldScale, boolean monochrome) {
        // Reads the volatile array once, so a publish during drawing cannot mix two tile sets.
        Tile[] current = snapshot;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        RectF target = new RectF();
        for (Tile tile : current) {
            // Maps the tile's geographic corners through the screen projections; the bitmap is
            // stretched to fit, with filtering.
            target.set(x.at(tile.west), y.at(tile.north), x.at(tile.east), y.at(tile.south));
            canvas.drawBitmap(tile.image, null, target, paint);
        }
    }

    /**
     * shutdownNow interrupts a running pass, and pump checks closed at each lock point; the
     * pending main-thread notice is removed as well.
     */
    synchronized void close() {
        closed = true; main.removeCallbacks(deliverChange);
        if (wake != null) wake.cancel(false);
        worker.shutdownNow(); wanted = Collections.emptyList(); snapshot = new Tile[0]; memory.clear();
    }

    private static final class Tile {
        final Bitmap image; final SatelliteTileStore.Policy policy; final boolean offline;
        final double west, east, north, south;

        /**
         * Precomputes geographic bounds once. For example, zoom 1, x 1, y 0 gives west 0, east
         * 180, north about 85.05 and south 0.
         */
        Tile(long key, Bitmap image, SatelliteTileStore.Policy policy, boolean offline) {
            int z = 1 << zoom(key), x = column(key), y = row(key);
            this.image = image; this.policy = policy; this.offline = offline;
            west = 360. * x / z - 180; east = 360. * (x + 1) / z - 180;
            north = latitude(y, z); south = latitude(y + 1, z);
        }
    }
}
