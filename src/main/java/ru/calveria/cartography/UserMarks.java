/*
 * Keeps a user's map waypoints and tracks in a binary file and draws them on a canvas. Every
 * UserMarks built for the same file shares one Store, which holds the current immutable Data
 * snapshot and an optional live recording track. Each edit locks the Store, copies the lists,
 * checks the limits, writes the whole file through AtomicFile and only then publishes the new
 * Data. Drawing reads that snapshot without locking. GPX import parses outside the lock with byte,
 * depth and count limits, then appends the result through the same save path; export writes a
 * single track as GPX 1.1.
 */
package ru.calveria.cartography;

import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class UserMarks {
    //  v3 only adds last-recording state; v2 already stores marker symbols.
    private static final int VERSION_1 = 0x45424D31, VERSION_2 = 0x45424D32, VERSION_3 = 0x45424D33;
    /**
     * MAX_SEGMENTS and MAX_VERTICES cap totals over all tracks, not per track: readStored and save
     * keep running sums, and a GPX import keeps its own sums for the imported data.
     */
    private static final int MAX_GPX_BYTES = 20 * 1024 * 1024, MAX_NAME = 120,
            MAX_MARKS = 10_000, MAX_TRACKS = 1_000, MAX_SEGMENTS = 20_000, MAX_VERTICES = 200_000;
    /**
     * One Store per file, so edits made through any instance are visible to all and share one
     * lock; the map itself is guarded by synchronizing on it.
     */
    private static final java.util.Map<File, Store> STORES = new java.util.HashMap<>();
    private final Store store;
    /**
     * Both objects are reused by every draw call, and draw and drawTrack change the paint's style,
     * colour and width as they go.
     */
    private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    private final android.graphics.Path line = new android.graphics.Path();

    UserMarks(android.content.Context c) {
        var f = new File(c.getFilesDir(), "user-marks-v1.bin");
        // computeIfAbsent builds the Store, and so reads the file, only on first use; holding the
        // map lock means the file is read once.
        synchronized (STORES) { store = STORES.computeIfAbsent(f, Store::new); }
    }

    /**
     * Returns the current snapshot's unmodifiable list, which a later save replaces but never
     * changes, so callers can iterate it while edits happen.
     */
    List<Mark> points() { return store.data.marks; }
    List<Track> tracks() { return store.data.tracks; }
    /**
     * The live track is copied into an immutable Track so drawing never sees it mid-update;
     * passing null removes the overlay.
     */
    void showLive(LiveTrack live) { store.live = live == null ? null : live.snapshot(); }

    private static void require(boolean ok, String message) throws IOException {
        if (!ok) throw new IOException(message);
    }

    /**
     * Ranges are inclusive, and NaN or infinite values fail, which is how missing or unparseable
     * GPX coordinates are rejected.
     */
    private static boolean coordinate(double lon, double lat) {
        return Double.isFinite(lon) && Double.isFinite(lat)
                && lon >= -180 && lon <= 180 && lat >= -90 && lat <= 90;
    }

    /**
     * Trims the text, turns null into empty so it is rejected, and measures the length in UTF-16
     * chars, for example "  Bay " becomes "Bay" with length 3.
     */
    private static String name(String value) throws IOException {
        var text = value == null ? "" : value.trim();
        require(!text.isEmpty() && text.length() <= MAX_NAME,
                "Название должно содержать от 1 до 120 символов");
        return text;
    }

    /**
     * Used both for counts read from the file and for running totals, so a negative or oversized
     * count fails as the same IOException.
     */
    private static int count(int value, int max) throws IOException {
        require(value >= 0 && value <= max,
                "Превышен допустимый объём точек и треков");
        return value;
    }

    /**
     * Mark does not override equals, so indexOf finds a Mark only by identity, which works because
     * edits copy the list but keep the unchanged Mark objects.
     */
    static final class Mark {
        final String name;
        final double lon, lat;
        final String symbol;
        Mark(String name, double lon, double lat, String symbol) {
            this.name = name; this.lon = lon; this.lat = lat;
            // The stored symbol is whatever id WaypointSymbol.fromId gives back, so an unknown id
            // is stored after that normalisation.
            this.symbol = WaypointSymbol.fromId(symbol).id;
        }
    }

    /**
     * xy interleaves lon and lat and must hold at least one point; the bounding box is worked out
     * once for culling, e.g. {10,50, 12,49} gives west 10, east 12, south 49, north 50.
     */
    static final class Segment {
        final double[] xy;
        final double west, east, south, north;

        Segment(double[] xy) {
            this.xy = xy;
            double minX = xy[0], maxX = xy[0], minY = xy[1], maxY = xy[1];
            for (int i = 2; i < xy.length; i += 2) {
                minX = Math.min(minX, xy[i]); maxX = Math.max(maxX, xy[i]);
                minY = Math.min(minY, xy[i + 1]); maxY = Math.max(maxY, xy[i + 1]);
            }
            west = minX; east = maxX; south = minY; north = maxY;
        }
    }

    /**
     * The first point comes from the first segment, so segments must not be empty; liveId is set
     * only on live snapshots and is carried through renames.
     */
    static final class Track {
        final String name;
        final String liveId;
        final List<Segment> segments;
        final double firstLon, firstLat;
        Track(String name, List<Segment> segments) {
            this(name, segments, null);
        }

        private Track(String name, List<Segment> segments, String liveId) {
            this.name = name; this.liveId = liveId;
            this.segments = Collections.unmodifiableList(segments);
            firstLon = segments.get(0).xy[0]; firstLat = segments.get(0).xy[1];
        }
    }

    /**
     * Immutable snapshot of everything in the file; lastRecordingId names the recording already
     * saved as a track, so it is not saved again and its live overlay is hidden.
     */
    static final class Data {
        final List<Mark> marks;
        final List<Track> tracks;
        final String lastRecordingId;
        Data(List<Mark> marks, List<Track> tracks) { this(marks, tracks, ""); }
        Data(List<Mark> marks, List<Track> tracks, String lastRecordingId) {
            this.marks = Collections.unmodifiableList(marks);
            this.tracks = Collections.unmodifiableList(tracks);
            this.lastRecordingId = lastRecordingId;
        }

        Data withRecording(String id, String name, List<double[]> chunks) throws IOException {
            // Returns this same instance when the recording is already saved, and saveRecording
            // relies on that identity to skip the write.
            if (lastRecordingId.equals(id)) return this;
            // The id must be exactly 36 chars and have at least one chunk; the name check in
            // name() can also throw before anything changes.
            require(id != null && id.length() == 36 && !chunks.isEmpty(),
                    "В записи нет координат");
            var segments = new ArrayList<Segment>();
            for (var xy : chunks) segments.add(new Segment(xy));
            var history = new ArrayList<>(tracks); history.add(new Track(name(name), segments));
            return new Data(marks, history, id);
        }
    }

    /**
     * Gathers recorded points in a fixed 512-double tail (256 points) and moves the tail into an
     * immutable chunk Segment when it fills or when a new segment starts.
     */
    static final class LiveTrack {
        private final List<Segment> chunks = new ArrayList<>();
        private final double[] tail = new double[512];
        private final String id;
        private int tailUsed;

        LiveTrack(String id, List<double[]> initial) {
            this.id = id;
            for (var xy : initial) chunks.add(new Segment(xy));
        }

        /**
         * With segment true the tail becomes a chunk and the point opens an empty tail; with a
         * full tail the last point is carried over. For example, at 256 points tailUsed is 512, so
         * point 257 stores a 256-point chunk and leaves the tail as point 256 plus point 257.
         */
        void add(boolean segment, double lon, double lat) {
            if (tailUsed > 0 && (segment || tailUsed == tail.length)) {
                chunks.add(new Segment(Arrays.copyOf(tail, tailUsed)));
                // A full buffer continues the same line, so its last point starts the next chunk.
                if (!segment) {
                    tail[0] = tail[tailUsed - 2]; tail[1] = tail[tailUsed - 1];
                }
                tailUsed = segment ? 0 : 2;
            }
            tail[tailUsed++] = lon; tail[tailUsed++] = lat;
        }

        /**
         * Copies the chunk list and the tail, so later add calls leave the snapshot unchanged; it
         * returns null when nothing has been recorded.
         */
        Track snapshot() {
            if (chunks.isEmpty() && tailUsed == 0) return null;
            var segments = new ArrayList<>(chunks);
            if (tailUsed != 0) segments.add(new Segment(Arrays.copyOf(tail, tailUsed)));
            return new Track("Запись GPS", segments, id);
        }
    }

    interface Project { float at(double value); }
    /**
     * Writes the screen x and y for a lon/lat into out[0] and out[1].
     */
    interface ScreenProject { void point(double lon, double lat, float[] out); }

    /**
     * data and live are volatile because draw reads them without the lock, while writes to data
     * happen under the Store lock in save.
     */
    private static final class Store {
        final android.util.AtomicFile file;
        volatile Data data = new Data(Collections.emptyList(), Collections.emptyList());
        volatile Track live;
        IOException loadFailure;

        Store(File file) {
            this.file = new android.util.AtomicFile(file);
            // A missing file leaves the empty Data; any other read failure is kept in loadFailure,
            // and save then refuses to write, so a damaged file is never overwritten by an empty
            // one.
            try (var input = new DataInputStream(new BufferedInputStream(this.file.openRead()))) {
                data = UserMarks.readStored(input);
            } catch (FileNotFoundException e) {
                // AtomicFile reports a missing file as FileNotFoundException, but if the file
                // exists this is a real failure.
                if (file.exists()) loadFailure = e;
            } catch (IOException e) { loadFailure = e; }
        }
    }

    void addPoint(String name, double lon, double lat) throws IOException {
        addPoint(name, lon, lat, "waypoint");
    }

    /**
     * Coordinates are checked before taking the lock; the name check runs inside the Mark
     * constructor call.
     */
    Mark addPoint(String name, double lon, double lat, String symbol) throws IOException {
        require(coordinate(lon, lat), "Неверные координаты точки");
        synchronized (store) {
            var next = new ArrayList<>(points());
            var created = new Mark(name(name), lon, lat, symbol);
            next.add(created);
            save(next, tracks());
            return created;
        }
    }

    void renamePoint(int index, String name) throws IOException {
        updatePoint(index, name, null);
    }

    /**
     * Finds the point by identity in the current list, so a Mark that another edit has since
     * replaced or removed gives an IOException rather than changing the wrong point.
     */
    Mark updatePoint(Mark expected, String name, String symbol) throws IOException {
        synchronized (store) {
            return updatePoint(indexOfPoint(expected), name, symbol);
        }
    }

    private int indexOfPoint(Mark expected) throws IOException {
        int index = points().indexOf(expected);
        require(index >= 0, "Точка была изменена или удалена. Выберите её заново.");
        return index;
    }

    /**
     * A null symbol keeps the old one, which is how renamePoint changes only the name; the
     * position never changes here.
     */
    Mark updatePoint(int index, String name, String symbol) throws IOException {
        synchronized (store) {
            require(index >= 0 && index < points().size(), "Точка уже удалена");
            var next = new ArrayList<>(points());
            var old = next.get(index);
            var renamed = new Mark(name(name), old.lon, old.lat,
                    symbol == null ? old.symbol : symbol);
            next.set(index, renamed);
            save(next, tracks());
            return renamed;
        }
    }

    void removePoint(Mark expected) throws IOException {
        synchronized (store) { removePoint(indexOfPoint(expected)); }
    }

    void removePoint(int index) throws IOException {
        synchronized (store) {
            require(index >= 0 && index < points().size(), "Точка уже удалена");
            var next = new ArrayList<>(points());
            next.remove(index);
            save(next, tracks());
        }
    }

    void removeTrack(int index) throws IOException {
        synchronized (store) {
            require(index >= 0 && index < tracks().size(), "Трек уже удалён");
            var next = new ArrayList<>(tracks());
            next.remove(index);
            save(points(), next);
        }
    }

    /**
     * Matches the track by identity, keeps its segments and liveId, and replaces only the name.
     */
    Track renameTrack(Track expected, String name) throws IOException {
        synchronized (store) {
            var next = new ArrayList<>(tracks());
            int index = next.indexOf(expected);
            require(index >= 0, "Трек уже удалён");
            var renamed = new Track(name(name), next.get(index).segments, expected.liveId);
            next.set(index, renamed);
            save(points(), next);
            return renamed;
        }
    }

    /**
     * Writes one trk with one trkseg per segment, with lat and lon attributes from
     * Double.toString; the stream is flushed but not closed, so the caller owns it.
     */
    static void exportTrack(Track track, OutputStream output) throws IOException {
        var xml = Xml.newSerializer();
        var ns = "http://www.topografix.com/GPX/1/1";
        xml.setOutput(output, "UTF-8");
        xml.startDocument("UTF-8", true);
        xml.setPrefix("", ns);
        xml.startTag(ns, "gpx").attribute(null, "version", "1.1")
                .attribute(null, "creator", "Expert Boat MAP");
        xml.startTag(ns, "trk").startTag(ns, "name").text(track.name).endTag(ns, "name");
        for (var segment : track.segments) {
            xml.startTag(ns, "trkseg");
            for (int i = 0; i < segment.xy.length; i += 2) {
                xml.startTag(ns, "trkpt")
                        .attribute(null, "lat", Double.toString(segment.xy[i + 1]))
                        .attribute(null, "lon", Double.toString(segment.xy[i]))
                        .endTag(ns, "trkpt");
            }
            xml.endTag(ns, "trkseg");
        }
        xml.endTag(ns, "trk").endTag(ns, "gpx").endDocument();
        xml.flush();
    }

    /**
     * Draws the given track in blue with the same casing as draw, on top of whatever is already
     * drawn.
     */
    void highlightTrack(android.graphics.Canvas canvas, ScreenProject project, double[] bounds,
                        float density, Track track) {
        drawTrack(canvas, project, bounds, density, new float[2], track, UiColors.BLUE);
    }

    /**
     * Layout: magic, mark count, then name, lon, lat and (except for VERSION_1) symbol for each
     * mark; track count, then name and segment count for each track, then vertex count and lon/lat
     * pairs for each segment; VERSION_3 adds the last recording id at the end.
     */
    static Data readStored(DataInputStream input) throws IOException {
        int magic = input.readInt();
        require(magic == VERSION_1 || magic == VERSION_2 || magic == VERSION_3,
                "Неизвестная версия файла точек");
        var marks = new ArrayList<Mark>();
        for (int count = count(input.readInt(), MAX_MARKS); count-- != 0;) {
            var name = name(input.readUTF());
            double lon = input.readDouble(), lat = input.readDouble();
            require(coordinate(lon, lat), "Повреждены координаты точки");
            marks.add(new Mark(name, lon, lat, magic == VERSION_1
                    ? "waypoint" : input.readUTF()));
        }

        var tracks = new ArrayList<Track>();
        int segmentsUsed = 0, verticesUsed = 0;
        for (int trackCount = count(input.readInt(), MAX_TRACKS); trackCount-- != 0;) {
            var trackName = name(input.readUTF());
            // The limit is what remains of the file-wide budget, e.g. with 19,990 segments already
            // used a track may declare at most 10.
            int count = count(input.readInt(), MAX_SEGMENTS - segmentsUsed);
            require(count > 0, "Повреждён трек без сегментов");
            segmentsUsed += count;
            var segments = new ArrayList<Segment>();
            while (count-- != 0) {
                int vertices = count(input.readInt(), MAX_VERTICES - verticesUsed);
                require(vertices > 0, "Пустой сегмент в файле точек");
                verticesUsed += vertices;
                var xy = new double[vertices * 2];
                for (int i = 0; i < xy.length; i += 2) {
                    xy[i] = input.readDouble(); xy[i + 1] = input.readDouble();
                    require(coordinate(xy[i], xy[i + 1]), "Повреждены координаты трека");
                }
                segments.add(new Segment(xy));
            }
            tracks.add(new Track(trackName, segments));
        }
        var lastRecording = magic == VERSION_3 ? input.readUTF() : "";
        // read() must return -1, so any trailing byte after the last field makes the file fail as
        // damaged.
        require(lastRecording.length() <= 36 && input.read() == -1,
                "Неверный конец файла точек");
        return new Data(marks, tracks, lastRecording);
    }

    static void writeStored(DataOutputStream output, List<Mark> marks, List<Track> tracks)
            throws IOException {
        writeStored(output, marks, tracks, "");
    }

    /**
     * Always writes VERSION_3 and does no checking of its own; save checks the limits before
     * calling it.
     */
    static void writeStored(DataOutputStream output, List<Mark> marks, List<Track> tracks,
                            String lastRecording) throws IOException {
        output.writeInt(VERSION_3);
        output.writeInt(marks.size());
        for (var mark : marks) {
            output.writeUTF(mark.name); output.writeDouble(mark.lon); output.writeDouble(mark.lat);
            output.writeUTF(mark.symbol);
        }
        output.writeInt(tracks.size());
        for (var track : tracks) {
            output.writeUTF(track.name); output.writeInt(track.segments.size());
            for (var segment : track.segments) {
                output.writeInt(segment.xy.length / 2);
                for (double coordinate : segment.xy) output.writeDouble(coordinate);
            }
        }
        output.writeUTF(lastRecording);
    }

    private void save(List<Mark> updatedMarks, List<Track> updatedTracks) throws IOException {
        save(updatedMarks, updatedTracks, store.data.lastRecordingId);
    }

    /**
     * Skips the disk write when withRecording returned the same Data, meaning this recording id is
     * already stored.
     */
    void saveRecording(String id, String name, List<double[]> chunks) throws IOException {
        synchronized (store) {
            var next = store.data.withRecording(id, name, chunks);
            if (next != store.data) save(next.marks, next.tracks, next.lastRecordingId);
        }
    }

    /**
     * Callers hold the Store lock. The order is: refuse if loading failed, check every limit,
     * write to AtomicFile's new file, fsync, finish, then publish. Any failure throws before
     * store.data changes, so memory keeps matching what is on disk.
     */
    private void save(List<Mark> updatedMarks, List<Track> updatedTracks, String lastRecording)
            throws IOException {
        if (store.loadFailure != null)
            throw new IOException("Не удалось прочитать прежние точки и треки", store.loadFailure);
        count(updatedMarks.size(), MAX_MARKS);
        count(updatedTracks.size(), MAX_TRACKS);
        int segments = 0, vertices = 0;
        for (var track : updatedTracks) {
            segments = count(segments + track.segments.size(), MAX_SEGMENTS);
            for (var segment : track.segments) {
                vertices = count(vertices + segment.xy.length / 2, MAX_VERTICES);
            }
        }
        var raw = store.file.startWrite();
        try {
            var output = new DataOutputStream(new BufferedOutputStream(raw));
            writeStored(output, updatedMarks, updatedTracks, lastRecording); output.flush();
            // Syncing before finishWrite makes sure the bytes are on disk before the new file
            // replaces the old one.
            raw.getFD().sync();
            store.file.finishWrite(raw);
        } catch (IOException | RuntimeException e) { store.file.failWrite(raw); throw e; }
        store.data = new Data(updatedMarks, updatedTracks, lastRecording);
    }

    static final class ImportResult {
        final int points, tracks;
        ImportResult(int points, int tracks) { this.points = points; this.tracks = tracks; }
    }

    /**
     * Parsing happens before taking the lock. The GPX limits cover only the imported data, so save
     * checks the combined totals again, and an import that would go over them saves nothing.
     */
    ImportResult importGpx(InputStream input) throws IOException {
        var imported = new Gpx();
        imported.read(input);
        require(!imported.marks.isEmpty() || !imported.tracks.isEmpty(),
                "В GPX нет точек или треков с координатами");
        synchronized (store) {
            var marks = new ArrayList<>(points());
            var tracks = new ArrayList<>(tracks());
            marks.addAll(imported.marks); tracks.addAll(imported.tracks);
            save(marks, tracks);
        }
        return new ImportResult(imported.marks.size(), imported.tracks.size());
    }

    /**
     * bounds holds west, south, east and north in degrees, as drawTrack compares them. Data is
     * read once so a concurrent save cannot mix two snapshots in one frame.
     */
    void draw(android.graphics.Canvas canvas, ScreenProject project, double[] bounds, float dp) {
        var current = store.data;
        int width = canvas.getWidth(), height = canvas.getHeight();
        var xy = new float[2];
        paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);

        for (var track : current.tracks) drawTrack(canvas, project, bounds, dp, xy, track, 0xFF6B3596);
        var live = store.live;
        // The live track is drawn in red unless its id matches lastRecordingId, since then the
        // same points are already drawn as a saved track.
        if (live != null && !current.lastRecordingId.equals(live.liveId))
            drawTrack(canvas, project, bounds, dp, xy, live, 0xFFB23037);

        paint.setTextSize(12 * dp);
        for (var mark : current.marks) {
            project.point(mark.lon, mark.lat, xy);
            float x = xy[0], y = xy[1];
            // Marks more than 14dp outside the canvas are skipped, which leaves room for the
            // marker and for the start of its label.
            if (x < -14 * dp || y < -14 * dp || x > width + 14 * dp || y > height + 14 * dp)
                continue;
            WaypointSymbol.fromId(mark.symbol).drawMarker(canvas, x, y, dp, paint);
            float labelX = x + 14 * dp + 3 * dp, labelY = y - 3 * dp;
            // Each label is drawn twice, first as a light 2.5dp stroke and then filled in dark, so
            // it reads over any map colour.
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(2.5f * dp); paint.setColor(0xFFFAF9F3);
            canvas.drawText(mark.name, labelX, labelY, paint);
            paint.setStyle(android.graphics.Paint.Style.FILL); paint.setColor(0xFF203B36);
            canvas.drawText(mark.name, labelX, labelY, paint);
        }
    }

    /**
     * Builds one Path for all segments, skipping any segment whose box lies outside bounds, and
     * strokes it twice: a light 5dp casing, then the 2.7dp track colour.
     */
    private void drawTrack(android.graphics.Canvas canvas, ScreenProject project,
                           double[] bounds, float dp, float[] xy, Track track, int color) {
        line.rewind();
        for (var segment : track.segments) {
            if (segment.east < bounds[0] || segment.west > bounds[2]
                    || segment.north < bounds[1] || segment.south > bounds[3]) continue;
            project.point(segment.xy[0], segment.xy[1], xy);
            float previousX = xy[0], previousY = xy[1]; line.moveTo(previousX, previousY);
            // A single-point segment gets a 0.1dp line so the round cap shows it as a dot.
            if (segment.xy.length == 2) line.lineTo(previousX + .1f * dp, previousY);
            for (int i = 2; i < segment.xy.length; i += 2) {
                project.point(segment.xy[i], segment.xy[i + 1], xy);
                float x = xy[0], y = xy[1];
                // A longitude jump over 180° crosses the antimeridian, so the line is broken there.
                if (Math.abs(segment.xy[i] - segment.xy[i - 2]) > 180) line.moveTo(x, y);
                else if (i + 2 != segment.xy.length
                        && !(Math.abs(x - previousX) + Math.abs(y - previousY) >= dp)) continue;
                else line.lineTo(x, y);
                // Reached only for drawn points, so the distance check always compares against the
                // last point actually added to the path.
                previousX = x; previousY = y;
            }
        }
        paint.setStyle(android.graphics.Paint.Style.STROKE); paint.setColor(0xFFF9F5FF);
        paint.setStrokeWidth(5 * dp); canvas.drawPath(line, paint);
        paint.setColor(color); paint.setStrokeWidth(2.7f * dp); canvas.drawPath(line, paint);
    }

    /**
     * Holds the parser state for one import; segmentCount and vertices are running totals over the
     * whole GPX.
     */
    private static final class Gpx {
        final List<Mark> marks = new ArrayList<>();
        final List<Track> tracks = new ArrayList<>();
        private XmlPullParser xml;
        private String namespace;
        private int segmentCount, vertices;

        private String fallback(String raw, String value) {
            String trimmed = raw.trim(); return trimmed.isEmpty() ? value : trimmed;
        }

        /**
         * nextToken also returns comments and whitespace. Every read goes through here, so DTDs
         * are always rejected and depth is capped at 48.
         */
        private int next() throws IOException, XmlPullParserException {
            int event = xml.nextToken();
            require(event != XmlPullParser.DOCDECL,
                    "Объявления DTD в GPX не поддерживаются");
            require(xml.getDepth() <= 48, "Слишком глубокая вложенность GPX");
            return event;
        }

        /**
         * Only elements in the root's namespace match, so elements in other namespaces are
         * skipped.
         */
        private boolean tag(String value) {
            return namespace.equals(xml.getNamespace()) && value.equals(xml.getName());
        }

        /**
         * Must be called on a START_TAG; it consumes everything up to the END_TAG at the same
         * depth, failing if the document ends first.
         */
        private void skip() throws IOException, XmlPullParserException {
            int depth = xml.getDepth(), event;
            do {
                event = next(); require(event != XmlPullParser.END_DOCUMENT, "Незавершённый GPX");
            } while (event != XmlPullParser.END_TAG || xml.getDepth() != depth);
        }

        /**
         * Joins text, CDATA and entity-reference tokens up to this element's END_TAG, skips nested
         * elements and keeps at most MAX_NAME chars.
         */
        private String readName() throws IOException, XmlPullParserException {
            var text = new StringBuilder();
            while (true) {
                int event = next();
                if (event == XmlPullParser.END_TAG) return text.toString();
                if (event == XmlPullParser.START_TAG) { skip(); continue; }
                if (event != XmlPullParser.TEXT && event != XmlPullParser.CDSECT
                        && event != XmlPullParser.ENTITY_REF) {
                    require(event != XmlPullParser.END_DOCUMENT, "Незавершённое название в GPX");
                    continue;
                }
                String raw = xml.getText();
                if (raw != null) text.append(raw, 0, Math.min(raw.length(),
                        MAX_NAME - text.length()));
            }
        }

        /**
         * A missing or unparseable attribute becomes NaN, and coordinate() then rejects it.
         */
        private double value(String name) {
            var raw = xml.getAttributeValue(null, name);
            try { return raw == null ? Double.NaN : Double.parseDouble(raw); }
            catch (NumberFormatException ignored) { return Double.NaN; }
        }

        void read(InputStream stream) throws IOException {
            try {
                xml = Xml.newPullParser();
                // Namespaces must be on for tag() and the root check to work; turning off DOCDECL
                // processing keeps the parser from handling DTDs.
                xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                xml.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl",
                        false);
                // A null encoding lets the parser detect it from the document, and every byte it
                // reads passes through the 20 MB limit.
                xml.setInput(new LimitedInput(stream), null);
                int event;
                do {
                    event = next(); require(event != XmlPullParser.END_DOCUMENT, "Пустой GPX");
                } while (event != XmlPullParser.START_TAG);
                namespace = xml.getNamespace();
                // With namespaces on, getNamespace returns "" for an unqualified root, so GPX
                // without a namespace is accepted along with 1.0 and 1.1.
                require("gpx".equals(xml.getName()) && (namespace.isEmpty()
                                || namespace.equals("http://www.topografix.com/GPX/1/0")
                                || namespace.equals("http://www.topografix.com/GPX/1/1")),
                        "Ожидался файл GPX");
                while ((event = next()) != XmlPullParser.END_TAG) {
                    if (event == XmlPullParser.START_TAG) {
                        if (tag("wpt")) readWaypoint();
                        else if (tag("trk") || tag("rte")) readTrack(tag("rte"));
                        else skip();
                    } else require(event != XmlPullParser.END_DOCUMENT,
                            "Незавершённый GPX");
                }
                // After the root closes, only non-element tokens may follow, up to the end of the
                // document.
                do {
                    event = next(); require(event != XmlPullParser.START_TAG, "Два корня GPX");
                } while (event != XmlPullParser.END_DOCUMENT);
            } catch (XmlPullParserException e) {
                throw new IOException("Не удалось прочитать XML в GPX", e);
            }
        }

        /**
         * Reads lon and lat before moving into child elements; a waypoint with bad coordinates is
         * dropped silently instead of failing the import.
         */
        private void readWaypoint() throws IOException, XmlPullParserException {
            double lon = value("lon"), lat = value("lat");
            String name = "", symbol = "waypoint"; int event;
            while ((event = next()) != XmlPullParser.END_TAG) {
                if (event == XmlPullParser.START_TAG) {
                    if (tag("name")) name = readName();
                    else if (tag("sym")) symbol = gpxSymbol(readName());
                    else skip();
                } else require(event != XmlPullParser.END_DOCUMENT,
                        "Незавершённая точка GPX");
            }
            if (coordinate(lon, lat)) {
                count(marks.size() + 1, MAX_MARKS);
                marks.add(new Mark(fallback(name, "Точка"), lon, lat, symbol));
            }
        }

        /**
         * Matches common GPX symbol names in lower case (Locale.ROOT), e.g. "Buoy, White" becomes
         * "buoy"; other names go through WaypointSymbol.fromId.
         */
        private static String gpxSymbol(String sym) {
            String value = sym.trim().toLowerCase(java.util.Locale.ROOT);
            if (value.equals("buoy") || value.startsWith("buoy,")) return "buoy";
            return switch (value) {
                case "anchor", "anchorage" -> "anchor";
                case "danger, red", "danger area" -> "danger";
                case "fish", "fishing hot spot facility", "fishing area" -> "fishing";
                case "boat ramp" -> "ramp";
                case "dock", "marina" -> "marina";
                case "rocks" -> "rock";
                default -> WaypointSymbol.fromId(value).id;
            };
        }

        /**
         * In a route, every rtept goes into one segment; in a track, each trkseg is closed by
         * finish. The last finish flushes any open route points, and a track with no valid point
         * is dropped.
         */
        private void readTrack(boolean route) throws IOException, XmlPullParserException {
            var segments = new ArrayList<Segment>(); var current = new SegmentBuilder(segments);
            String name = ""; int event;
            while ((event = next()) != XmlPullParser.END_TAG) {
                if (event != XmlPullParser.START_TAG) {
                    require(event != XmlPullParser.END_DOCUMENT,
                            "Незавершённый трек GPX"); continue;
                }
                if (tag("name")) name = readName();
                else if (route && tag("rtept")) current.point();
                else if (!route && tag("trkseg")) {
                    while ((event = next()) != XmlPullParser.END_TAG) {
                        if (event == XmlPullParser.START_TAG) {
                            if (tag("trkpt")) current.point(); else skip();
                        } else require(event != XmlPullParser.END_DOCUMENT,
                                "Незавершённый сегмент GPX");
                    }
                    current.finish();
                } else skip();
            }
            current.finish();
            if (!segments.isEmpty()) {
                count(tracks.size() + 1, MAX_TRACKS);
                tracks.add(new Track(fallback(name, route ? "Маршрут" : "Трек"), segments));
            }
        }

        /**
         * Grows its array by doubling, starting at 16 points; finish copies only the used part
         * into a Segment.
         */
        private final class SegmentBuilder {
            private final List<Segment> segments;
            private double[] xy = new double[32]; private int used;
            SegmentBuilder(List<Segment> segments) { this.segments = segments; }

            void point() throws IOException, XmlPullParserException {
                // skip runs first to consume the point's children, such as elevation or time; an
                // invalid point ends the current segment, so the line is broken there.
                double lon = value("lon"), lat = value("lat"); skip();
                if (!coordinate(lon, lat)) { finish(); return; }
                vertices = count(vertices + 1, MAX_VERTICES);
                if (used == xy.length) xy = Arrays.copyOf(xy, xy.length * 2);
                xy[used++] = lon; xy[used++] = lat;
            }

            void finish() throws IOException {
                // Does nothing when no points are buffered, so repeated calls, such as after a
                // trkseg and again at the end of the track, add no empty segments.
                if (used == 0) return;
                segmentCount = count(segmentCount + 1, MAX_SEGMENTS);
                segments.add(new Segment(Arrays.copyOf(xy, used))); used = 0;
            }
        }
    }

    /**
     * Counts bytes read and throws once more than MAX_GPX_BYTES come through.
     */
    private static final class LimitedInput extends FilterInputStream {
        private int left = MAX_GPX_BYTES;

        LimitedInput(InputStream in) { super(in); }

        @Override public int read() throws IOException {
            int value = in.read();
            if (value == -1) return -1;
            // The count drops before the check, so byte 20,971,521 throws while end of stream
            // still returns -1 cleanly.
            require(--left >= 0, "GPX больше 20 МБ"); return value;
        }

        @Override public int read(byte[] buffer, int offset, int length)
                throws IOException {
            // Asks for at most left+1 bytes, so one byte past the limit is enough to throw; e.g.
            // with left 0 it reads one byte, left becomes -1 and it fails.
            int count = in.read(buffer, offset, Math.min(length, left + 1));
            if (count > 0) { left -= count; require(left >= 0, "GPX больше 20 МБ"); }
            return count;
        }
    }
}
