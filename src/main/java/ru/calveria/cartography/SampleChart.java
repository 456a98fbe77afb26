/*
 * Loads a gzip-compressed binary chart into an array of At5Vector features, each with its bounding
 * box stored alongside in a flat array for fast area filtering. The read method parses and checks
 * every field, splits depth-contour lines where they run along tile connectors or atlas-grid
 * seams, then drops full-tile depth fills whose depth intervals cannot all hold at once. forEach
 * then hands out the surviving features whose boxes meet a query rectangle, skipping some layer
 * and category combinations.
 */
package ru.calveria.cartography;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

final class SampleChart {
    /**
     * Slack, in projected units, for a value to count as lying on a grid line; onAtlasSeam's 0.28
     * is twice this.
     */
    private static final double EDGE_TOLERANCE = 0.14;
    /**
     * Sorted values read in pairs as open intervals by overlaps, so this holds six intervals, the
     * first from 53186000 to 53188150; connector compares them with coordinates scaled by one
     * million.
     */
    private static final int[] X_5556000 = {
            53186000, 53188150, 53188819, 53189856, 53200856, 53209499,
            53209752, 53211863, 53236281, 53237387, 53237764, 53242000
    };
    private static final int[] X_5562000 = {
            53218183, 53226704, 53228112, 53228496, 53231420, 53232008,
            53240407, 53242000
    };
    private static final int[] Y_6996000 = {50066000, 50073911, 50078760, 50086394};
    private static final int[] Y_7002000 = {
            50068268, 50069350, 50112803, 50123692, 50124602, 50125350,
            50127910, 50129316, 50129776, 50129992, 50135941, 50136473,
            50138392, 50152147
    };
    /**
     * Each row is a feature id followed by vertices in ascending x; connector treats each
     * consecutive pair of vertices as one exact segment to cut for that id.
     */
    private static final int[][] SAMARA_TILE_JOINS = {
            {45, 50123692, 53229461, 50124143, 53228871,
             50124299, 53228666, 50132380, 53218097},
            {48, 50123665, 53229461, 50124160, 53228815,
             50124231, 53228722, 50132380, 53218091},
            {48, 50124295, 53229461, 50124667, 53228940,
             50124829, 53228713, 50132380, 53218113},
            {48, 50126387, 53229461, 50127745, 53226891,
             50128096, 53226226, 50132380, 53218118},
            {48, 50126846, 53229461, 50127474, 53228176,
             50127495, 53228132, 50127790, 53227529,
             50128863, 53225332, 50132380, 53218129},
            {49, 50123755, 53229461, 50124163, 53228924,
             50124421, 53228584, 50132380, 53218108},
            {49, 50126738, 53229461, 50127785, 53227359,
             50128279, 53226364, 50132380, 53218124}
    };
    /**
     * Rows of id, then the y of the smaller-x endpoint and the x of the other endpoint, for
     * segments whose other two values are fixed in connector.
     */
    private static final int[][] SOUTHWEST_JOINS = {
            {48, 53197125, 50086755}, {49, 53197200, 50086944},
            {48, 53197270, 50087287}, {44, 53197330, 50087404},
            {48, 53197389, 50087458}, {49, 53197454, 50087503},
            {48, 53197513, 50087548}, {46, 53197578, 50087575},
            {48, 53197675, 50087611}, {49, 53197805, 50087638},
            {48, 53197962, 50087665}, {52, 53199187, 50087701},
            {48, 53199247, 50087728}, {49, 53199328, 50087764},
            {48, 53199911, 50087791}, {46, 53199954, 50087827},
            {48, 53199992, 50087863}, {49, 53200035, 50087899},
            {48, 53200094, 50087945}, {44, 53200537, 50087981},
            {48, 53200645, 50088026}, {49, 53200721, 50088071}
    };
    /**
     * Chart extent as minX, minY, maxX, maxY, checked in read to lie in longitude and latitude
     * range with min below max.
     */
    final double[] bounds;
    /**
     * Entries become null when rejectConflictingTileFills drops them; forEach skips those.
     */
    private final At5Vector.Feature[] features;
    /**
     * Four values per feature, min x, min y, max x, max y, at index i * 4, matching features[i].
     */
    private final double[] extents;

    private SampleChart(double[] bounds, int count) {
        this.bounds = bounds;
        this.features = new At5Vector.Feature[count];
        this.extents = new double[count * 4];
    }

    /**
     * A seam grid of zero turns off the atlas-seam check and leaves only connector cuts.
     */
    static SampleChart read(InputStream stream) throws IOException {
        return read(stream, 0);
    }

    static SampleChart read(InputStream stream, double seamGrid) throws IOException {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(stream)))) {
            // The stream must open with this fixed int; any other value rejects the whole chart.
            if (input.readInt() != 0x45425631) {
                throw new IOException("Неизвестная версия встроенной карты");
            }
            double[] bounds = {
                    input.readDouble(), input.readDouble(),
                    input.readDouble(), input.readDouble()
            };
            // The negated form also rejects NaN bounds, since every comparison with NaN is false.
            if (!(bounds[0] >= -180 && bounds[2] <= 180 && bounds[0] < bounds[2]
                    && bounds[1] > -90 && bounds[3] < 90 && bounds[1] < bounds[3])) {
                throw new IOException("Некорректные границы встроенной карты");
            }
            // Limits the size of the feature and extent arrays before they are allocated.
            int count = input.readInt();
            if (count <= 0 || count > 100000) {
                throw new IOException("Некорректное число объектов карты");
            }
            SampleChart chart = new SampleChart(bounds, count);
            // Point budget shared by every ring of every feature, so the whole chart holds at most
            // four million points.
            int points = 4_000_000;
            for (int i = 0; i < count; i++) {
                int id = input.readInt();
                int kind = input.readUnsignedByte();
                if (kind < 1 || kind > 3) {
                    throw new IOException("Неизвестный тип геометрии");
                }
                String layer = string(input);
                String category = string(input);
                String label = string(input);
                Double minDepth = number(input);
                Double maxDepth = number(input);
                Double minZoom = number(input);
                Double maxZoom = number(input);
                Integer stroke = color(input);
                Integer fill = color(input);
                Integer secondaryFill = color(input);
                Integer lineWidth = width(input);
                Integer dotRadius = width(input);
                // Each string is a length-prefixed UTF-8 block, each number a double with NaN
                // meaning absent, and each geometry a ring count followed by rings of int
                // coordinate pairs.
                int rings = input.readUnsignedShort();
                if (rings == 0) {
                    throw new IOException("Пустой объект встроенной карты");
                }
                double[][] paths = new double[rings][];
                // Starts inverted so the first point sets every side; rings and points are never
                // empty, so the box is always filled in.
                double minX = 180, maxX = -180, minY = 90, maxY = -90;
                for (int ring = 0; ring < rings; ring++) {
                    int count2 = input.readInt();
                    if (count2 < 1 || count2 > points) {
                        throw new IOException("Некорректная геометрия");
                    }
                    points -= count2;
                    double[] coordinates = new double[count2 * 2];
                    paths[ring] = coordinates;
                    for (int j = 0; j < coordinates.length; j += 2) {
                        // Coordinates are stored as ints scaled by one million, so 53186000 reads
                        // as 53.186.
                        double x = input.readInt() / 1e6;
                        double y = input.readInt() / 1e6;
                        coordinates[j] = x;
                        coordinates[j + 1] = y;
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                    }
                }
                int offset = i * 4;
                // The box below comes from the unsplit rings, so contour splitting never shrinks a
                // feature's extent.
                if (kind == 2 && "Waterbody".equals(layer)
                        && "Depth Contours".equals(category)) {
                    paths = contourRuns(id, paths, seamGrid);
                }
                chart.extents[offset] = minX;
                chart.extents[offset + 1] = minY;
                chart.extents[offset + 2] = maxX;
                chart.extents[offset + 3] = maxY;
                chart.features[i] = At5Vector.Feature.fromSample(id, kind, layer,
                        category, label, paths, minDepth, maxDepth, minZoom,
                        maxZoom, stroke, fill, secondaryFill, lineWidth, dotRadius);
            }
            // Any byte after the last feature means the count and the data disagree.
            if (input.read() != -1) {
                throw new IOException("Лишние данные во встроенной карте");
            }
            // Full-tile depth-range fills whose depth intervals share no
            // common range are dropped.
            chart.rejectConflictingTileFills();
            return chart;
        }
    }

    /**
     * A fill qualifies when it is a single closed five-point ring whose first four vertices each
     * sit on a different corner of bounds and join the next vertex along one axis.
     */
    private void rejectConflictingTileFills() {
        List<Integer> tiles = new ArrayList<>();
        double minimum = Double.NEGATIVE_INFINITY;
        double maximum = Double.POSITIVE_INFINITY;
        for (int i = 0; i < features.length; i++) {
            At5Vector.Feature feature = features[i];
            if (feature.kind != 3 || !"Depth Ranges".equals(feature.category)
                    || feature.paths.length != 1 || feature.minDepthM == null
                    || feature.maxDepthM == null) continue;
            double[] ring = feature.paths[0];
            // Exactly ten values, with the fifth point repeating the first, is the only shape that
            // can trace the four sides of a rectangle.
            if (ring.length != 10 || ring[0] != ring[8] || ring[1] != ring[9]) continue;
            int corners = 0;
            for (int j = 0; j < 8; j += 2) {
                // Corner index 0 means the low side and 1 the high side; 6e-7 absorbs rounding of
                // the scaled ints.
                int x = Math.abs(ring[j] - bounds[0]) < 6e-7 ? 0
                        : Math.abs(ring[j] - bounds[2]) < 6e-7 ? 1 : -1;
                int y = Math.abs(ring[j + 1] - bounds[1]) < 6e-7 ? 0
                        : Math.abs(ring[j + 1] - bounds[3]) < 6e-7 ? 1 : -1;
                // The bit is y * 2 + x, so mask 0b1111 means all four corners were visited, in any
                // order.
                if (x >= 0 && y >= 0 && (ring[j] == ring[j + 2]
                        || ring[j + 1] == ring[j + 3])) {
                    corners |= 1 << (y * 2 + x);
                }
            }
            if (corners != 0b1111) continue;
            tiles.add(i);
            // Keeps the intersection of all qualifying depth intervals; with fills of 0 to 10 and
            // 5 to 20 it is 5 to 10.
            minimum = Math.max(minimum, feature.minDepthM);
            maximum = Math.min(maximum, feature.maxDepthM);
        }
        // An empty list leaves the infinite limits and returns here; fills of 0 to 5 and 5 to 20
        // give 5, not below 5, so both are set to null.
        if (minimum < maximum) return;
        for (int index : tiles) features[index] = null;
    }

    /**
     * True when the span between first and second crosses the inside of any interval; only
     * touching an interval end does not count.
     */
    private static boolean overlaps(int first, int second, int[] ranges) {
        for (int i = 0; i < ranges.length; i += 2) {
            if (Math.max(first, second) > ranges[i]
                    && Math.min(first, second) < ranges[i + 1]) return true;
        }
        return false;
    }

    /**
     * Decides whether the segment starting at path[atom] is a tile connector, by exact matches on
     * coordinates rounded back to their scaled int form.
     */
    private static boolean connector(int id, double[] path, int atom) {
        // Values were read as int / 1e6, so multiplying and rounding restores the stored int
        // exactly.
        int x1 = (int) Math.round(path[atom] * 1_000_000);
        int y1 = (int) Math.round(path[atom + 1] * 1_000_000);
        int x2 = (int) Math.round(path[atom + 2] * 1_000_000);
        int y2 = (int) Math.round(path[atom + 3] * 1_000_000);
        // Vertical segments on two fixed x values are cut when they cross any interval in the
        // matching table; one of them also has id-specific spans.
        if (x1 == x2) {
            if (x1 == 50_078_300) {
                return overlaps(y1, y2, X_5556000);
            }
            if (x1 == 50_132_380) {
                if (overlaps(y1, y2, X_5562000)) return true;
                int low = Math.min(y1, y2), high = Math.max(y1, y2);
                return id == 44 && low == 53_227_406 && high == 53_227_843
                        || id == 48 && (
                        low == 53_227_470 && high == 53_227_746
                        || low == 53_227_352 && high == 53_227_907)
                        || id == 49 && low == 53_227_276 && high == 53_227_967;
            }
        }
        // Horizontal segments on two fixed y values are tested the same way against their own
        // tables.
        if (y1 == y2) {
            if (y1 == 53_197_076) {
                return overlaps(x1, x2, Y_6996000);
            }
            if (y1 == 53_229_461) {
                return overlaps(x1, x2, Y_7002000);
            }
        }
        // After this swap (x1, y2) is the endpoint with the smaller x, or the first endpoint when
        // x is equal, and (x2, y1) is the other; the join tables list segments in that form.
        if (x1 > x2) {
            int temporary = x1;
            x1 = x2;
            x2 = temporary;
        } else {
            int temporary = y1;
            y1 = y2;
            y2 = temporary;
        }
        if (x1 == 50_078_300 && y1 == 53_197_076) {
            for (int[] join : SOUTHWEST_JOINS) {
                if (id == join[0] && y2 == join[1] && x2 == join[2]) return true;
            }
        }
        // Only segments inside this box can match a row of SAMARA_TILE_JOINS, so the scan is
        // skipped elsewhere.
        if (x1 >= 50_123_665 && x2 <= 50_132_380
                && y1 >= 53_218_091 && y2 <= 53_229_461) {
            for (int[] join : SAMARA_TILE_JOINS) {
                if (join[0] == id) {
                    for (int j = 1; j + 3 < join.length; j += 2) {
                        if (join[j] == x1 && join[j + 1] == y2
                                && join[j + 2] == x2 && join[j + 3] == y1) {
                            return true;
                        }
                    }
                }
            }
        }
        // Ids 48 and 49 each have a few more fixed segments that are cut.
        if (id == 48) {
            return x1 == 50_078_300 && y2 == 53_236_205
                    && x2 == 50_084_172 && y1 == 53_235_060
                    || x1 == 50_084_172 && y2 == 53_235_060
                    && x2 == 50_112_876 && y1 == 53_229_461
                    || x1 == 50_132_380 && y2 == 53_228_943
                    && x2 == 50_152_345 && y1 == 53_229_461;
        }
        if (id == 49) {
            return x1 == 50_078_300 && y2 == 53_236_232
                    && x2 == 50_084_111 && y1 == 53_235_095
                    || x1 == 50_084_111 && y2 == 53_235_095
                    && x2 == 50_112_894 && y1 == 53_229_461;
        }
        return false;
    }

    /**
     * Splits depth-contour paths, dropping the segments that are tile
     * connectors or atlas seams.
     */
    static double[][] contourRuns(int id, double[][] paths) {
        return contourRuns(id, paths, 0);
    }

    /**
     * Returns the input array itself when nothing is cut; otherwise each cut segment splits its
     * ring into runs that exclude that segment.
     */
    private static double[][] contourRuns(int id, double[][] paths,
                                          double seamGrid) {
        // Created only at the first cut, so untouched input costs no copying.
        List<double[]> result = null;
        for (int ring = 0; ring < paths.length; ring++) {
            double[] path = paths[ring];
            int start = 0;
            // Each segment spans two points, four doubles, starting at index atom.
            for (int atom = 0; atom + 3 < path.length; atom += 2) {
                if (connector(id, path, atom)
                        || seamGrid > 0 && onAtlasSeam(path, atom, seamGrid)) {
                    if (result == null) {
                        result = new ArrayList<>();
                        // Rings before the current one had no cuts and are carried over whole.
                        result.addAll(Arrays.asList(paths).subList(0, ring));
                    }
                    // Emits the run up to the cut segment's first point; with points 0 to 3 and a
                    // cut at atom 2 this copies points 0 and 1.
                    if (atom > start) {
                        result.add(Arrays.copyOfRange(path, start, atom + 2));
                    }
                    // The next run begins at the cut segment's second point, point 2 in that
                    // example.
                    start = atom + 2;
                }
            }
            // A remainder of at least two points is kept; a ring that had no cuts after an earlier
            // ring did is added as it stands.
            if (result != null && path.length - start >= 4) {
                result.add(start == 0 ? path
                        : Arrays.copyOfRange(path, start, path.length));
            }
        }
        return result == null ? paths : result.toArray(new double[0][]);
    }

    /**
     * Compares both endpoints, after ChartView projection, with lines at multiples of grid.
     */
    static boolean onAtlasSeam(double[] path, int atom, double grid) {
        // Segments whose Manhattan length in degrees is under 0.000075 are never seams.
        if (Math.abs(path[atom] - path[atom + 2])
                + Math.abs(path[atom + 1] - path[atom + 3]) < 0.000075) return false;
        double x1 = ChartView.toMercator(path[atom]);
        double y1 = ChartView.toMercator(ChartView.project(path[atom + 1]));
        double x2 = ChartView.toMercator(path[atom + 2]);
        double y2 = ChartView.toMercator(ChartView.project(path[atom + 3]));
        boolean sharedX1 = onGrid(x1, grid), sharedY1 = onGrid(y1, grid);
        boolean sharedX2 = onGrid(x2, grid), sharedY2 = onGrid(y2, grid);
        double dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
        // Once the first test's condition holds, its dy result is final and the later tests are
        // not tried; the same holds for the second, while the third needs each end on some line, a
        // length of at least 175 and both ends in one cell.
        return sharedX1 && sharedX2 && dx <= 0.28 ? dy >= 12
                : sharedY1 && sharedY2 && dy <= 0.28 ? dx >= 12
                : (sharedX1 || sharedY1) && (sharedX2 || sharedY2)
                && Math.hypot(dx, dy) >= 175
                && sameCell(x1, x2, grid) && sameCell(y1, y2, grid);
    }

    /**
     * IEEEremainder gives the signed distance to the nearest multiple, so with grid 100, 300.1
     * counts as on a line and 300.2 does not.
     */
    private static boolean onGrid(double value, double grid) {
        return Math.abs(Math.IEEEremainder(value, grid)) <= EDGE_TOLERANCE;
    }

    /**
     * Each end is pulled inward by the tolerance first, so with grid 100, 99.9 and 150 both land
     * in cell 1.
     */
    private static boolean sameCell(double first, double second, double grid) {
        return Math.floor((Math.min(first, second) + EDGE_TOLERANCE) / grid)
                == Math.floor((Math.max(first, second) - EDGE_TOLERANCE) / grid);
    }

    private static String string(DataInputStream input) throws IOException {
        byte[] data = new byte[input.readUnsignedShort()];
        input.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * NaN marks an absent value and becomes null; infinity rejects the chart.
     */
    private static Double number(DataInputStream input) throws IOException {
        double value = input.readDouble();
        if (Double.isInfinite(value)) throw new IOException("Некорректное значение глубины");
        return Double.isNaN(value) ? null : value;
    }

    /**
     * A flag byte of 0 means no color, 1 means an int color follows, and anything else rejects the
     * chart.
     */
    private static Integer color(DataInputStream input) throws IOException {
        int flag = input.readUnsignedByte();
        if (flag > 1) throw new IOException("Некорректный цвет встроенной карты");
        return flag == 0 ? null : input.readInt();
    }

    /**
     * Negative signed shorts mean absent, so only 0 to 32767 yield a width.
     */
    private static Integer width(DataInputStream input) throws IOException {
        short value = input.readShort();
        return value < 0 ? null : (int) value;
    }

    /**
     * Query bounds use the same order as extents; boxes that only touch the query edge still count
     * as meeting it.
     */
    void forEach(double[] bounds, Consumer<At5Vector.Feature> consumer) {
        for (int i = 0; i < features.length; i++) {
            int offset = i * 4;
            // Also skips dropped tile fills, line features in the Transport layer, and the POI
            // category in the Land layer.
            if (extents[offset] > bounds[2] || extents[offset + 2] < bounds[0]
                    || extents[offset + 1] > bounds[3]
                    || extents[offset + 3] < bounds[1]
                    || features[i] == null
                    || "Transport".equals(features[i].layer)
                    && features[i].kind == 2
                    || "POI".equals(features[i].category)
                    && "Land".equals(features[i].layer)) {
                continue;
            }
            consumer.accept(features[i]);
        }
    }
}
