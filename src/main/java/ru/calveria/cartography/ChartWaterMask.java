/*
 * Builds a vector water outline for clipping chart drawing, either by reading a gzip-compressed
 * mask file of water polygons or by collecting Shores water and land features plus Depth Ranges
 * fills from a decoded chart. Each polygon becomes a Shape that records its longitude/latitude
 * bounding box and which of its rings to trace backwards. clip then projects the visible shapes
 * through the two UserMarks.Project axes, limits the canvas to the water path and cuts land out of
 * it. The three lists are filled only by the two factory methods and read only by hasWater and
 * clip.
 */
package ru.calveria.cartography;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

/**
 * Векторная граница акватории: контуры воды из сжатого файла маски либо
 * вода и суша слоя Shores вместе с заливкой Depth Ranges навигационной карты.
 */
final class ChartWaterMask {
    /**
     * Water polygons from the mask file or the Waterbody Topography layer; their projected bounds
     * decide which depth bands clip may add.
     */
    private final List<Shape> water = new ArrayList<>();
    /**
     * Land Topography polygons, subtracted from the clip after water and bands.
     */
    private final List<Shape> land = new ArrayList<>();
    /**
     * Depth Ranges fills; they count as water for hasWater and join the clip path only where their
     * bounds miss every visible water shape's bounds.
     */
    private final List<Shape> bands = new ArrayList<>();

    /**
     * Parses the stream in one pass and closes it, with the wrapping streams, on success and on
     * failure. Any bad count, out-of-range coordinate or trailing byte aborts with IOException, so
     * a partly read mask is never returned.
     */
    static ChartWaterMask read(InputStream input) throws IOException {
        ChartWaterMask mask = new ChartWaterMask();
        try (DataInputStream stream = new DataInputStream(
                new BufferedInputStream(new GZIPInputStream(input)))) {
            // The file must start with this fixed four-byte tag, followed by a 16-bit shape count
            // of 1 to 10,000.
            if (stream.readInt() != 0x45574D31) throw new IOException("Неизвестный формат маски воды");
            int shapeCount = stream.readUnsignedShort();
            if (shapeCount == 0 || shapeCount > 10_000) {
                throw new IOException("Повреждена маска воды");
            }
            // Общий запас точек на все контуры файла.
            int points = 300_000;
            for (int i = 0; i < shapeCount; i++) {
                int ringCount = stream.readUnsignedShort();
                // Each ring needs at least three points, so a ring count above a third of the
                // remaining budget cannot fit; with 300,000 points left that allows up to 100,000
                // rings.
                if (ringCount == 0 || ringCount > points / 3) {
                    throw new IOException("Повреждены контуры воды");
                }
                double[][] rings = new double[ringCount][];
                for (int ring = 0; ring < ringCount; ring++) {
                    int count = stream.readInt();
                    if (count < 3 || count > points) throw new IOException("Повреждён контур воды");
                    // The budget shrinks with every ring, so a file whose rings add up to more
                    // than 300,000 points fails at the ring that overruns it, before that ring's
                    // array is allocated.
                    points -= count;
                    double[] coordinates = new double[count * 2];
                    rings[ring] = coordinates;
                    for (int j = 0; j < coordinates.length; j += 2) {
                        // Coordinates are stored as signed integers in millionths of a degree,
                        // longitude first: 30500000 becomes 30.5. Latitude must stay strictly
                        // below 90 in magnitude, while longitude may reach 180.
                        coordinates[j] = stream.readInt() / 1_000_000.0;
                        coordinates[j + 1] = stream.readInt() / 1_000_000.0;
                        if (Math.abs(coordinates[j]) > 180 || Math.abs(coordinates[j + 1]) >= 90) {
                            throw new IOException("Некорректная координата маски воды");
                        }
                    }
                }
                // With the fill rule on, ring 0 gets the winding opposite to every later ring, so
                // it acts as the outer boundary and the rest as holes.
                mask.water.add(new Shape(rings, true));
            }
            // A byte after the last shape means the counts and the content disagree, so the whole
            // mask is rejected.
            if (stream.read() != -1) throw new IOException("Лишние данные маски воды");
        }
        return mask;
    }

    /**
     * Accepts only kind 3 features from the two topography layers; fromChart uses it to sort
     * Shores features into water and land.
     */
    static boolean boundary(At5Vector.Feature feature) {
        return (feature.kind == 3)
                && ("Waterbody Topography".equals(feature.layer)
                || "Land Topography".equals(feature.layer));
    }

    boolean hasWater() {
        return !water.isEmpty() || !bands.isEmpty();
    }

    /**
     * Chart shapes are built without the fill rule, so all rings of a shape take the winding of
     * its largest ring.
     */
    static ChartWaterMask fromChart(Map<ChartAppearance.Layer, List<At5Vector.Feature>> features) {
        ChartWaterMask mask = new ChartWaterMask();
        for (At5Vector.Feature feature : features.get(ChartAppearance.Layer.SHORES)) {
            if (boundary(feature)) {
                ("Waterbody Topography".equals(feature.layer) ? mask.water : mask.land)
                        .add(new Shape(feature.paths, false));
            }
        }
            for (At5Vector.Feature feature : features.get(ChartAppearance.Layer.DEPTH_RANGES)) {
                // A feature counts as a depth band when it is of kind 3 and either
                // ChartAppearance.Band.of recognises it or it is a Depth Ranges feature whose
                // layer name ends with Background.
                if (feature.kind == 3 && (ChartAppearance.Band.of(feature) != null
                        || ("Depth Ranges".equals(feature.category)
                        && feature.layer != null
                        && feature.layer.endsWith("Background")))) {
                    mask.bands.add(new Shape(feature.paths, false));
                }
            }
        return mask;
    }

    /**
     * Narrows the canvas clip to visible water minus visible land, testing visibility against the
     * clip bounds read before any change. Returns false when nothing of the water is left,
     * including when no shape is visible; the clip may already be narrowed by then. The cancelled
     * supplier is polled once per band and per land shape, and a CancellationException is thrown
     * as soon as it reports true.
     */
    boolean clip(Canvas canvas, UserMarks.Project x, UserMarks.Project y, BooleanSupplier cancelled) {
        Path water = new Path();
        Rect clip = canvas.getClipBounds();
        Rect bounds = new Rect();
        Region waterRegion = new Region();
        for (Shape value : this.water) {
            if (value.visible(x, y, clip, bounds)) {
                value.append(water, x, y);
                // The union of water bounding boxes is needed only to test bands, so it is skipped
                // when there are none.
                if (!bands.isEmpty()) waterRegion.op(bounds, Region.Op.UNION);
            }
        }
        Region bandRegion = new Region();
        for (Shape band : bands) {
            if (cancelled.getAsBoolean()) throw new java.util.concurrent.CancellationException();
            if (!band.visible(x, y, clip, bounds)) continue;
            // Полоса глубин добавляется, только если её границы не пересекают
            // границы уже добавленных контуров воды.
            if (waterRegion.quickReject(bounds)
                    || !bandRegion.op(bounds, waterRegion, Region.Op.INTERSECT)) {
                band.append(water, x, y);
            }
        }
        // An empty path and an empty resulting clip both give false, so false means nothing of the
        // water remains visible.
        if (water.isEmpty() || !canvas.clipPath(water)) return false;
        if (!land.isEmpty()) {
            Path landPath = new Path();
            for (Shape value : land) {
                if (cancelled.getAsBoolean()) throw new java.util.concurrent.CancellationException();
                if (value.visible(x, y, clip, bounds)) value.append(landPath, x, y);
            }
            // Land shapes carve holes out of the water and band area; if nothing is left after
            // that, false is returned as well.
            if (!landPath.isEmpty() && !canvas.clipOutPath(landPath)) return false;
        }
        return true;
    }

    /**
     * Holds one polygon's rings as interleaved longitude/latitude pairs, its bounding box in
     * degrees and, for each ring, a flag to trace it backwards.
     */
    private static final class Shape {
        final double[][] rings;
        final boolean[] reverse;
        /**
         * Starts inverted so the first point sets all four edges; a shape whose rings all have
         * fewer than three points keeps these values.
         */
        double west = 180, east = -180, south = 90, north = -90;

        Shape(double[][] rings, boolean applyFillRule) {
            this.rings = rings;
            reverse = new boolean[rings.length];
            double shellArea = 0;
            for (int ring = 0; ring < rings.length; ring++) {
                double[] point = rings[ring];
                // Rings with fewer than three points are left out of bounds and winding, and
                // append skips them too.
                if (point.length < 6) continue;
                double area = 0;
                for (int i = 0, previous = point.length - 2; i < point.length; previous = i, i += 2) {
                    west = Math.min(west, point[i]);
                    east = Math.max(east, point[i]);
                    south = Math.min(south, point[i + 1]);
                    north = Math.max(north, point[i + 1]);
                    // Shoelace sum relative to the ring's first point, giving twice the signed
                    // area: for the square (0,0),(1,0),(1,1),(0,1) it totals 2, positive for
                    // counterclockwise order in longitude/latitude.
                    area += (point[previous] - point[0]) * (point[i + 1] - point[1])
                            - (point[i] - point[0]) * (point[previous + 1] - point[1]);
                }
                // The ring with the largest absolute area, not necessarily ring 0, sets the
                // direction used when the fill rule is off.
                if (Math.abs(area) > Math.abs(shellArea)) shellArea = area;
                // Внешнее кольцо и проёмы выводятся с противоположным обходом.
                if (applyFillRule) reverse[ring] = ring == 0 ? area < 0 : area > 0;
            }
            // Иначе все кольца обходятся в направлении самого большого.
            if (!applyFillRule && shellArea < 0) Arrays.fill(reverse, true);
        }

        /**
         * Projects the bounding box into out, rounding outwards, with north passed as the top edge
         * and south as the bottom, then tests it against the clip. out is overwritten on every
         * call and read by clip right after.
         */
        boolean visible(UserMarks.Project x, UserMarks.Project y, Rect clip, Rect out) {
            out.set((int) Math.floor(x.at(west)), (int) Math.floor(y.at(north)),
                    (int) Math.ceil(x.at(east)), (int) Math.ceil(y.at(south)));
            return Rect.intersects(clip, out);
        }

        void append(Path output, UserMarks.Project x, UserMarks.Project y) {
            for (int ring = 0; ring < rings.length; ring++) {
                double[] point = rings[ring];
                if (point.length < 6) continue;
                // A reversed ring starts at its last point and walks back, so points stored at
                // indices 0, 2, 4, 6 are emitted as 6, 4, 2, 0.
                int step = reverse[ring] ? -2 : 2;
                int first = reverse[ring] ? point.length - 2 : 0;
                output.moveTo(x.at(point[first]), y.at(point[first + 1]));
                for (int i = 2, previous = first; i < point.length; i += 2) {
                    previous += step;
                    output.lineTo(x.at(point[previous]), y.at(point[previous + 1]));
                }
                // Each ring is closed as its own subpath, so outer rings and holes combine through
                // the path's fill type.
                output.close();
            }
        }
    }
}
