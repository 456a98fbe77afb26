/*
 * Decodes AT5 chart features from a random-access byte source and passes them to a consumer.
 * Construction checks the fixed header, reads the map extent and a 15-entry section table, then
 * turns the type directory into one Style per type (kind, exact flags, category, layer and paint).
 * Each read call projects the viewport into Mercator meters and walks the block index, block
 * headers, grids, cells and feature groups, following kind-4 groups into nested grids. Blocks,
 * cells and features whose extents miss the window are skipped; surviving geometry is converted
 * back to degrees and emitted as Feature objects, while groups with unsupported kind and flags are
 * only counted. Offsets are checked against their parent's limit and counts against remaining
 * bytes, and any violation throws IOException.
 */
package ru.calveria.cartography;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads AT5 vector chart features: points, lines and areas with their depths and paints. */
public final class At5Vector {
    /**
     * Fallback for strings that are not valid UTF-8; it maps each byte to exactly one char, so
     * regex match positions in the decoded text equal byte offsets.
     */
    private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");
    /**
     * Matches a backslash and three octal digits; the first digit is limited to 0–3, so an escape
     * never exceeds octal 377, which is 255 and fits in one byte.
     */
    private static final Pattern OCTAL = Pattern.compile("\\\\([0-3][0-7]{2})");
    /**
     * Sphere radius used in both directions of the Mercator conversion; projected x in meters is
     * longitude in radians times RADIUS.
     */
    private static final double RADIUS = 6356752.314245;
    /**
     * Equals π × RADIUS, the projected x of longitude ±180°; geometry may exceed it by at most one
     * scale unit.
     */
    private static final double WORLD_LIMIT = 1.9970326371122006E7;
    /**
     * The metadata block starts right after these bytes, and section offsets count from the end of
     * the metadata.
     */
    private static final int FIXED_HEADER = 44;
    /**
     * Caps the block index, block headers, grid indexes and cell indexes, so each of these single
     * reads is at most 1 MiB.
     */
    private static final int INDEX_LIMIT = 1_048_576;
    /**
     * Caps one feature group's bytes at 64 MiB.
     */
    private static final int GROUP_LIMIT = 64 << 20;
    /**
     * Caps the type directory at 16 MiB.
     */
    private static final int TYPES_LIMIT = 16 << 20;
    /**
     * Bounds the vertex count of one path before its array is allocated.
     */
    private static final int PATH_VERTEX_LIMIT = 1_000_000;

    private final Source source;
    private final long fileSize;
    /**
     * Spans in header order; only entry 1 (type directory), entry 3 (block index) and entry 4
     * (whose start ends the block data) are used.
     */
    private final Span[] sections;
    /**
     * West, south, east and north, in degrees.
     */
    private final double[] bounds;
    /**
     * Indexed by the style index stored in each feature group.
     */
    private final Style[] styles;
    /**
     * Reset at the start of each read, so it only reflects the latest call.
     */
    private int unsupportedGroups;

    /**
     * Random-access byte supplier; read must return exactly the requested length or the reader
     * throws.
     */
    public interface Source {
        long size() throws IOException;
        byte[] read(long offset, int length) throws IOException;
    }

    /** A display feature decoded from the AT5 type directory and block tree. */
    public static final class Feature {
        /**
         * Copied from the type's style; features decoded from a file have kind 1 (point), 2 (line)
         * or 3 (area).
         */
        public final int kind;
        /**
         * Index into the type directory, as stored in the feature group.
         */
        public final int typeIndex;
        /** Each path is interleaved longitude/latitude pairs. */
        public final double[][] paths;
        /** Charted text from the feature instance; empty when the type does not use it. */
        public final String label;
        /** AT5's feature category field. */
        public final String category;
        /** AT5's feature layer name, for example {@code Depth Contour}. */
        public final String layer;
        /** Depth in meters, or null when the feature has no depth value. */
        public final Double depthM;
        /** Depth range in meters for depth areas. */
        public final Double minDepthM;
        public final Double maxDepthM;
        /** Elevation contour value in meters. */
        public final Double elevationM;
        /**
         * Explicit ARGB fill; when null, fillColor() falls back to the palette index.
         */
        public final Integer fillArgb;
        public final Integer fillPaletteIndex;
        public final Integer strokeArgb;
        public final Integer strokePaletteIndex;
        public final Integer strokeWidth;
        public final Integer casingArgb;
        public final Integer casingPaletteIndex;
        public final Integer casingWidth;

        /**
         * Copies kind, category, layer and every paint value out of the type's style, so callers
         * never need the Style itself.
         */
        private Feature(int typeIndex, Style style, double[][] paths, String label,
                        Double depthM, Double minDepthM, Double maxDepthM, Double elevationM) {
            this.kind = style.kind;
            this.typeIndex = typeIndex;
            this.paths = paths;
            this.label = label;
            this.category = style.category;
            this.layer = style.layer;
            this.depthM = depthM;
            this.minDepthM = minDepthM;
            this.maxDepthM = maxDepthM;
            this.elevationM = elevationM;
            fillArgb = style.paint.fillArgb;
            fillPaletteIndex = style.paint.fillPaletteIndex;
            strokeArgb = style.paint.stroke.argb;
            strokePaletteIndex = style.paint.stroke.paletteIndex;
            strokeWidth = style.paint.stroke.width;
            casingArgb = style.paint.casing.argb;
            casingPaletteIndex = style.paint.casing.paletteIndex;
            casingWidth = style.paint.casing.width;
        }

        /**
         * Builds a feature without a type directory; palette indexes stay null, so the colour
         * accessors return only the given ARGB values, and the style flags are 0.
         */
        static Feature fromSample(int typeIndex, int kind, String category, String layer, String label,
                                  double[][] paths, Double depthM, Double minDepthM, Double maxDepthM,
                                  Double elevationM, Integer fillArgb, Integer strokeArgb,
                                  Integer casingArgb, Integer strokeWidth, Integer casingWidth) {
            PaintValues paint = new PaintValues(fillArgb, null,
                    new Pen(strokeArgb, null, strokeWidth), new Pen(casingArgb, null, casingWidth));
            return new Feature(typeIndex, new Style(kind, 0, category, layer, paint),
                    paths, label, depthM, minDepthM, maxDepthM, elevationM);
        }

        /**
         * Explicit ARGB wins; otherwise the palette index is converted, and the result is null
         * when both are null.
         */
        public Integer fillColor() { return fillArgb != null ? fillArgb : nosPaletteArgb(fillPaletteIndex); }
        public Integer strokeColor() { return strokeArgb != null ? strokeArgb : nosPaletteArgb(strokePaletteIndex); }
        public Integer casingColor() { return casingArgb != null ? casingArgb : nosPaletteArgb(casingPaletteIndex); }
    }

    /** Converts a NOS nautical chart palette entry to an ARGB value; 255 is transparent. */
    public static Integer nosPaletteArgb(Integer index) {
        // Indexes 0 to 30 select a base entry, made opaque.
        if (index == null) return null;
        if (index < 0 || index >= NOS_BASE_RGB.length) {
            // Outside the base table, 39 to 254 form a 6×6×6 colour cube and 255 is fully
            // transparent (0); anything else, including 31 to 38 and negative values, has no
            // colour.
            if (index < 39 || index > 254) return index == 255 ? 0 : null;
            // Each cube digit is scaled by 51, so 0..5 spans 0..255: index 40 gives value 1, blue
            // 51 and 0xFF000033, and index 254 gives 5,5,5 and 0xFFFFFFFF.
            int value = index - 39, red = value / 36, green = value / 6 % 6, blue = value % 6;
            return 0xff000000 | red * 51 << 16 | green * 51 << 8 | blue * 51;
        }
        return 0xff000000 | NOS_BASE_RGB[index];
    }

    /** The fixed AT5 header, map extent and section table. */
    static final class Header {
        /**
         * Total size from the source; the header's body length must equal this minus FIXED_HEADER.
         */
        final long fileSize;
        final Span[] sections = new Span[15];
        /**
         * Map extent as raw projected integers: west, south, east, north.
         */
        final int[] bounds;

        Header(Source source) throws IOException {
            fileSize = source.size();
            Cursor cursor = cursor(source, fileSize, 0, FIXED_HEADER);
            // Reads the little-endian magic, then the major and minor version; && stops at the
            // first mismatch, so later fields are read only while earlier ones match.
            require(cursor.i32() == 0x0005AA55 && cursor.u16() == 12 && cursor.u16() == 0,
                    "Expected an AT5 v12.0 file");
            // A zero word, then the body length, which must cover exactly the rest of the file.
            require(cursor.u32() == 0 && cursor.u32() == fileSize - FIXED_HEADER,
                    "AT5 body size does not match the file");
            // Skips one word, so the metadata size is read from byte 20 of the fixed header.
            cursor.advance(4);
            int metadataSize = cursor.i32();
            // The metadata holds three strings, the extent and the section table, and must be
            // between 1 byte and 16 KiB.
            require(metadataSize > 0 && metadataSize <= 16 * 1024, "Invalid AT5 metadata size");
            cursor = cursor(source, fileSize, FIXED_HEADER, metadataSize);
            for (int i = 0; i < 3; i++) cursor.skipString();
            bounds = new int[] { cursor.i32(), cursor.i32(), cursor.i32(), cursor.i32() };
            require(bounds[0] < bounds[2] && bounds[1] < bounds[3], "Invalid AT5 map extent");
            // Section offsets count from here, the first byte after the metadata.
            long payloadOffset = FIXED_HEADER + metadataSize;
            for (int i = 0; i < sections.length; i++) {
                // Four extra bytes sit between the twelfth and thirteenth table entries.
                if (i == 12) cursor.advance(4);
                long offset = payloadOffset + cursor.u32();
                long length = cursor.u32();
                // A non-empty block index begins one byte before its recorded offset.
                if (i == 3 && length != 0) offset--;
                // The length must fit an int because each span is later read into one array.
                require(offset >= payloadOffset && length <= Integer.MAX_VALUE,
                        "Invalid AT5 section span");
                checkedEnd(offset, length, fileSize);
                sections[i] = new Span(offset, (int) length);
            }
        }
    }

    /**
     * A byte range in the source; its int length lets the whole range be read in one call.
     */
    static final class Span {
        final long offset;
        final int length;

        Span(long offset, int length) {
            this.offset = offset;
            this.length = length;
        }

        long end() {
            return offset + length;
        }
    }

    /**
     * Parses the header and the type directory once; every later read reuses these sections and
     * styles.
     */
    public At5Vector(Source source) throws IOException {
        this.source = source;
        Header header = new Header(source);
        fileSize = header.fileSize;
        sections = header.sections;
        // Converts the extent from projected meters to degrees, then checks its order again.
        bounds = new double[] { longitude(header.bounds[0]), latitude(header.bounds[1]),
                                longitude(header.bounds[2]), latitude(header.bounds[3]) };
        require(bounds[0] < bounds[2] && bounds[1] < bounds[3], "Invalid AT5 map extent");
        styles = readStyles();
    }

    /**
     * Returns a copy, so callers cannot change the reader's extent.
     */
    public double[] bounds() { return bounds.clone(); }
    /** Counts unsupported feature groups skipped by the most recent {@link #read}. */
    public int unsupportedGroups() { return unsupportedGroups; }

    /**
     * Streams each supported feature whose bounding box touches the viewport, in block, cell and
     * group order, handing features over one at a time without collecting them.
     */
    public void read(double west, double south, double east, double north,
                     Consumer<Feature> output) throws IOException {
        // Latitudes of exactly ±90 are excluded because their projected value is infinite.
        require(west >= -180 && west < east && east <= 180 && south > -90
                && south < north && north < 90, "Invalid AT5 viewport");
        // The window is in projected meters, the units of block and grid extents; east = 180, for
        // example, becomes π × RADIUS, which is WORLD_LIMIT.
        double[] window = { Math.toRadians(west) * RADIUS, projectedLatitude(south),
                            Math.toRadians(east) * RADIUS, projectedLatitude(north) };
        unsupportedGroups = 0;
        Span indexSpan = sections[3];
        // An empty block index yields no features.
        if (indexSpan.length == 0) return;
        require(indexSpan.length <= INDEX_LIMIT, "AT5 block index exceeds reader limit");
        Cursor indexCursor = cursor(indexSpan.offset, indexSpan.length);
        // Block count; readRefs then requires the (offset, header length) pairs to fill the rest
        // of the index exactly.
        int blocks = indexCursor.varInt();
        int[] indexRefs = readRefs(indexCursor, blocks, 2);
        // Block data ends where section 4 begins, or at the end of the file when section 4 is
        // empty.
        long dataEnd = sections[4].length == 0 ? fileSize : sections[4].offset;
        for (int block = 0; block < blocks; block++) {
            // Offsets count from the end of the index, and each block runs to the next block's
            // start, so offsets must strictly rise.
            long offset = indexSpan.end() + indexRefs[block * 2];
            long end = block + 1 < blocks
                    ? indexSpan.end() + indexRefs[(block + 1) * 2] : dataEnd;
            require(end <= dataEnd && offset < end, "Invalid AT5 block offsets");
            // The second value of each pair is the header length; end is the limit the block's
            // layers and grid must fit within.
            readBlock(offset, indexRefs[block * 2 + 1], end, window, output);
        }
    }

    /**
     * Each directory entry is a name, a display-record count and that many (offset, length) pairs;
     * only the first pair is followed.
     */
    private Style[] readStyles() throws IOException {
        Span section = sections[1];
        if (section.length == 0) return new Style[0];
        require(section.length <= TYPES_LIMIT, "AT5 type directory exceeds reader limit");
        Cursor cursor = cursor(section.offset, section.length);
        // Skips five leading bytes before the type count.
        cursor.advance(5);
        int count = cursor.i32();
        // Each entry takes at least 13 bytes (a one-byte string length plus three words), so this
        // rejects counts the section cannot hold before allocating.
        require(count >= 0 && count <= cursor.remaining() / 13, "Invalid AT5 type count");
        Style[] styles = new Style[count];
        for (int i = 0; i < count; i++) {
            cursor.skipString();
            int displayRecords = cursor.i32();
            require(displayRecords > 0 && displayRecords <= 32, "Invalid AT5 display count");
            // Record offsets are relative to the end of the directory section.
            long relativeOffset = cursor.u32();
            long offset = section.end() + relativeOffset;
            long length = cursor.u32();
            // Skips the offset and length words of the remaining display records.
            cursor.advance((displayRecords - 1) * 8);
            checkedEnd(offset, length, fileSize);
            // An empty record becomes a kind-4 style, which readCell treats as a nested grid.
            if (length == 0) {
                styles[i] = new Style(4, -1, "", "", PaintValues.NONE);
                continue;
            }
            // At most 128 KiB plus 132 bytes of a record are read.
            Cursor record = cursor(offset, (int) Math.min(length, 128 * 1024 + 132));
            int kind = record.u16();
            String category = record.string();
            String layer = record.string();
            // -1 matches no flag value that supported() accepts, so a type without flags is never
            // decoded as geometry.
            int flags = -1;
            // Kind-4 records, and records too short for the 17-byte gap plus the flag word, keep
            // -1.
            if (kind != 4 && record.remaining() >= 21) {
                record.advance(17);
                flags = record.i32();
            }
            // readPaint continues from the cursor's current position, which is after the flags
            // when they were read.
            styles[i] = new Style(kind, flags, category, layer, readPaint(record, kind));
        }
        // The entries must end exactly at the section end.
        require(cursor.remaining() == 0, "Unexpected data in AT5 type directory");
        return styles;
    }

    /**
     * Reads one block header and, when the block's extent touches the window, its top-level grid;
     * limit is the start of the next block or the data end.
     */
    private void readBlock(long offset, int length, long limit, double[] window,
                           Consumer<Feature> output) throws IOException {
        long blockEnd = checkedEnd(offset, length, limit);
        require(length <= INDEX_LIMIT, "AT5 block header exceeds reader limit");
        Cursor cursor = cursor(offset, length);
        int kind = cursor.u8();
        require(kind == 0x01 || kind == 0x10, "Unsupported AT5 block type");
        // Type 0x10 blocks carry one extra byte; type 0x01 blocks instead carry a string after the
        // scale.
        if (kind == 0x10) cursor.advance(1);
        cursor.advance(2);
        // A flag byte of 1 adds one more byte to skip.
        if (cursor.u8() == 1) cursor.advance(1);
        int west = cursor.i32(), south = cursor.i32();
        int east = cursor.i32(), north = cursor.i32();
        // Multiplies every path coordinate of this block's features and bounds their domain check.
        int scale = cursor.u16();
        require(scale > 0 && east >= west && north >= south, "Invalid AT5 block extent or scale");
        // The block extent is compared in projected units; a miss skips the block without reading
        // its layers or grid.
        if (!overlaps(west, south, east, north, window)) return;
        if (kind == 0x01) cursor.skipString();
        int layerCount = cursor.varInt();
        // Each layer entry is two u32 words, so the count cannot exceed remaining / 8.
        require(layerCount <= cursor.remaining() / 8, "Invalid AT5 block layer table");
        long layerEnd = 0;
        // layerEnd is the furthest end of any (offset, length) pair; the sum cannot overflow a
        // long, and all of it must fit inside layerLength.
        for (int i = 0; i < layerCount; i++)
            layerEnd = Math.max(layerEnd, cursor.u32() + cursor.u32());
        int layerLength = cursor.varInt();
        int gridLength = cursor.varInt();
        int boundingCount = cursor.varInt();
        // Bounding polygon vertices are 8 bytes each and are skipped unread.
        require(boundingCount <= cursor.remaining() / 8, "Invalid AT5 bounding polygon");
        cursor.advance(boundingCount * 8);
        // The header must end exactly after the bounding polygon.
        require(cursor.remaining() == 0 && layerEnd <= layerLength, "Invalid AT5 block header");
        // The grid follows the layer data after the block header.
        readGrid(checkedEnd(blockEnd, layerLength, limit), gridLength, limit,
                 scale, 0, window, output);
    }

    /**
     * Parses a grid index and reads the cells whose rectangles touch the window; depth counts
     * nesting through kind-4 groups and is capped at 8.
     */
    private void readGrid(long offset, int length, long limit, int scale, int depth,
                          double[] window, Consumer<Feature> output) throws IOException {
        require(depth <= 8 && length <= INDEX_LIMIT, "AT5 grid exceeds reader limit");
        long end = checkedEnd(offset, length, limit);
        Cursor cursor = cursor(offset, length);
        // Cell (column, row) covers originX + column × cellWidth up to one cell width further, and
        // likewise in y from originY.
        int originX = cursor.i32(), originY = cursor.i32();
        int cellWidth = cursor.i32(), cellHeight = cursor.i32();
        int columns = cursor.u16(), rows = cursor.u16();
        int count = cursor.varInt();
        // The product is taken in long because two u16 values can exceed the int range.
        require(columns > 0 && rows > 0 && cellWidth > 0 && cellHeight > 0
                && (long) columns * rows == count, "Invalid AT5 grid dimensions");
        // One (offset, length) pair per cell, with offsets relative to the end of the grid index.
        int[] refs = readRefs(cursor, count, 2);
        List<Span> cells = new ArrayList<>();
        List<Long> cellLimits = new ArrayList<>();
        // Walk backwards so each non-empty cell ends where the next one starts.
        for (int cell = count - 1; cell >= 0; cell--) {
            // A zero length marks an empty cell; it is skipped and does not move the limit.
            int refOffset = refs[cell * 2], refLength = refs[cell * 2 + 1];
            if (refLength == 0) continue;
            long cellOffset = end + refOffset;
            require(refLength <= INDEX_LIMIT, "AT5 cell index exceeds reader limit");
            // Checked before the window test, so an out-of-order cell fails the read even when
            // that cell would not be read.
            checkedEnd(cellOffset, refLength, limit);
            int column = cell % columns, row = cell / columns;
            // Long arithmetic keeps the cell corners from overflowing int.
            long west = originX + (long) column * cellWidth;
            long south = originY + (long) row * cellHeight;
            if (overlaps(west, south, west + cellWidth, south + cellHeight, window)) {
                cells.add(new Span(cellOffset, refLength));
                // Stores the start of the next non-empty cell, or the parent limit for the last
                // one, as the bound for this cell's group data. For offsets 0, 10 and 30 with cell
                // 1 empty, cell 2 gets the parent limit and cell 0 gets end + 30.
                cellLimits.add(limit);
            }
            // Cells outside the window still move the limit.
            limit = cellOffset;
        }
        // Reads the collected cells in ascending cell order, reversing the backward walk.
        for (int i = cells.size() - 1; i >= 0; i--)
            readCell(cells.get(i), cellLimits.get(i), scale, depth, window, output);
    }

    /**
     * A cell index is a group count followed by triples: style index, offset from the end of the
     * cell index, and byte length.
     */
    private void readCell(Span span, long limit, int scale, int depth, double[] window,
                          Consumer<Feature> output) throws IOException {
        Cursor cursor = cursor(span.offset, span.length);
        int groups = cursor.varInt();
        int[] refs = readRefs(cursor, groups, 3);
        for (int group = 0; group < groups; group++) {
            int index = group * 3;
            int styleIndex = refs[index];
            int groupLength = refs[index + 2];
            long groupOffset = span.end() + refs[index + 1];
            // A group may extend up to the next group's start, and the last group up to the cell
            // limit.
            long groupLimit = group + 1 < groups
                    ? span.end() + refs[index + 4] : limit;
            // varInt never returns a negative value, so only the upper bound of the style index
            // needs checking.
            require(styleIndex < styles.length && groupLimit <= limit,
                    "Invalid AT5 feature group");
            checkedEnd(groupOffset, groupLength, groupLimit);
            Style style = styles[styleIndex];
            // A kind-4 group holds a nested grid that keeps the block's scale and goes one level
            // deeper.
            if (style.kind == 4) {
                readGrid(groupOffset, groupLength, groupLimit, scale, depth + 1, window, output);
                continue;
            }
            // Decodes groups whose kind and exact flags supported() accepts; all others are
            // counted and skipped.
            if (style.supported()) {
                require(groupLength <= GROUP_LIMIT, "AT5 feature group exceeds reader limit");
                readGeometries(cursor(groupOffset, groupLength), styleIndex, style, scale,
                               window, output);
            } else unsupportedGroups++;
        }
    }

    /**
     * Decodes features back to back until the group's bytes run out; what each feature carries
     * depends on its kind and on bits or exact values of the style flags.
     */
    private static void readGeometries(Cursor cursor, int styleIndex, Style style, int scale,
                                       double[] window, Consumer<Feature> output)
            throws IOException {
        while (cursor.remaining() > 0) {
            // Types with flag bit 0 carry a label before the geometry.
            String label = (style.flags & 0x0001) != 0 ? cursor.string() : "";
            double[][] paths;
            Double depth = null, minDepth = null, maxDepth = null, elevation = null;
            switch (style.kind) {
                case 1 -> {
                    // A point is one raw coordinate pair and, unlike paths, is not multiplied by
                    // scale.
                    paths = new double[][] { { cursor.i32(), cursor.i32() } };
                    if ((style.flags & 0x1000) != 0) {
                        // Node references are read and discarded; each takes at least one byte,
                        // which bounds the count.
                        int nodeReferences = cursor.varInt();
                        require(nodeReferences <= cursor.remaining(),
                                "Invalid AT5 point references");
                        for (int i = 0; i < nodeReferences; i++) cursor.varInt();
                    }
                    // Only this exact flag value carries a depth after the point.
                    if (style.flags == 0x41010) depth = cursor.measurement();
                }
                case 2 -> {
                    // Flag bit 3 puts one measurement before the path; on a layer named Elevation
                    // Contours (in any case) it is an elevation, otherwise a depth.
                    if ((style.flags & 8) != 0) {
                        double value = cursor.measurement();
                        if ("Elevation Contours".equalsIgnoreCase(style.layer)) {
                            elevation = value;
                        } else {
                            depth = value;
                        }
                    }
                    paths = new double[][] { readPath(cursor, scale) };
                    // Drops lines with fewer than two vertices or with every vertex equal to the
                    // first; continue moves on to the next feature in the group.
                    if (paths[0].length < 4 || !hasDistinctVertices(paths[0])) continue;
                }
                default -> {
                    // An area is a ring count and one path per ring, followed by a minimum and a
                    // maximum depth only when the flags are exactly 0x10C.
                    int rings = cursor.varInt();
                    require(rings <= cursor.remaining(), "Invalid AT5 polygon part count");
                    List<double[]> polygonRings = new ArrayList<>();
                    for (int i = 0; i < rings; i++) {
                        polygonRings.add(readPath(cursor, scale));
                    }
                    if (style.flags == 0x010C) {
                        minDepth = cursor.measurement();
                        maxDepth = cursor.measurement();
                    }
                    // Orders the rings outer first, then holes; an empty result drops the area.
                    paths = polygonPaths(polygonRings);
                    if (paths.length == 0) continue;
                }
            }
            double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
            for (double[] path : paths) {
                for (int i = 0; i < path.length; i += 2) {
                    minX = Math.min(minX, path[i]);
                    maxX = Math.max(maxX, path[i]);
                    minY = Math.min(minY, path[i + 1]);
                    maxY = Math.max(maxY, path[i + 1]);
                }
            }
            // Coordinates may reach one scale unit past ±π × RADIUS; anything further fails the
            // whole read.
            double limit = scale + WORLD_LIMIT;
            require(minX >= -limit && minY >= -limit && maxX <= limit && maxY <= limit,
                    "AT5 geometry lies outside the supported domain");
            // The feature's own bounding box must also touch the window; the block and cell tests
            // alone are coarser.
            if (!overlaps(minX, minY, maxX, maxY, window)) continue;
            // Converts the coordinates in place to degrees; the arrays then belong to the new
            // Feature.
            for (double[] path : paths)
                for (int i = 0; i < path.length; i += 2) {
                    path[i] = longitude(path[i]);
                    path[i + 1] = latitude(path[i + 1]);
                }
            // When no depth was stored, a label such as "12.5 m" on a depth-contour or sounding
            // layer supplies one.
            if (depth == null && label.endsWith(" m")) depth = labelDepth(style.layer, label);
            output.accept(new Feature(styleIndex, style, paths, label,
                                      depth, minDepth, maxDepth, elevation));
        }
    }

    /**
     * Accepts only the layer names depth contour(s) and depth sounding(s), in any case, and parses
     * the label minus its two-character " m" suffix, so "12.5 m" gives 12.5.
     */
    private static Double labelDepth(String layer, String label) {
        String name = layer.toLowerCase(Locale.ROOT);
        if (!name.equals("depth contour") && !name.equals("depth contours")
                && !name.equals("depth sounding") && !name.equals("depth soundings")) {
            return null;
        }
        try {
            double value = Double.parseDouble(label.substring(0, label.length() - 2));
            // Non-numeric text, NaN or Infinity yields null.
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException error) {
            return null;
        }
    }

    /**
     * True as soon as any later vertex differs from the first; a one-vertex path gives false.
     */
    private static boolean hasDistinctVertices(double[] path) {
        for (int i = 2; i < path.length; i += 2)
            if (path[i] != path[0] || path[i + 1] != path[1]) return true;
        return false;
    }

    /**
     * Classifies rings by twice their signed area (the shoelace sum): (0,0),(0,1),(1,1),(1,0) sums
     * to -2 and is an outer ring, while the reverse order gives +2 and is a hole.
     */
    private static double[][] polygonPaths(List<double[]> rings) {
        List<double[]> outer = new ArrayList<>(), holes = new ArrayList<>();
        for (double[] ring : rings) {
            // Rings with fewer than three vertices have no area and are dropped.
            if (ring.length < 6) continue;
            double signedArea = 0;
            for (int i = 0, previous = ring.length - 2; i < ring.length; previous = i, i += 2) {
                signedArea += ring[previous] * ring[i + 1] - ring[previous + 1] * ring[i];
            }
            // The winding sign separates outer rings from holes; degenerate rings are dropped.
            if (signedArea < 0) outer.add(ring);
            else if (signedArea > 0) holes.add(ring);
        }
        // A hole that lies outside every outer ring makes the whole polygon unusable.
        for (double[] hole : holes) {
            // Only each hole's first vertex is tested.
            if (!insideAny(outer, hole[0], hole[1])) return new double[0][];
        }
        // Outer rings come first and holes after them, each group keeping its input order.
        outer.addAll(holes);
        return outer.toArray(new double[0][]);
    }

    /**
     * Even-odd ray casting toward +x, ring by ring; it returns true at the first ring that
     * contains the point.
     */
    private static boolean insideAny(List<double[]> rings, double x, double y) {
        for (double[] ring : rings) {
            boolean inside = false;
            for (int i = 0, previous = ring.length - 2; i < ring.length; previous = i, i += 2)
                if (ring[i + 1] > y != ring[previous + 1] > y
                    && x < ring[previous] + (ring[i] - ring[previous]) * (y - ring[previous + 1])
                        / (ring[i + 1] - ring[previous + 1]))
                    inside = !inside;
            if (inside) return true;
        }
        return false;
    }

    /**
     * Reads a vertex count, an absolute first vertex as two i32 values, then one delta per
     * coordinate, all times scale. With scale 2, first (100, 50) becomes (200, 100), and deltas 3
     * and -1 then give (206, 98).
     */
    private static double[] readPath(Cursor cursor, int scale) throws IOException {
        int vertices = cursor.varInt();
        if (vertices == 0) return new double[0];
        require(vertices <= PATH_VERTEX_LIMIT, "AT5 path exceeds reader vertex limit");
        // The first vertex takes 8 bytes and each later vertex at least 2 delta bytes, so
        // impossible counts are rejected before allocating.
        require(cursor.remaining() >= 8 && vertices - 1 <= (cursor.remaining() - 8) / 2,
                "Truncated AT5 path");
        double[] path = new double[vertices * 2];
        path[0] = (double) cursor.i32() * scale;
        path[1] = (double) cursor.i32() * scale;
        // Each coordinate adds to the value two slots back, so x accumulates from x and y from y.
        for (int i = 2; i < path.length; i++) path[i] = path[i - 2] + cursor.delta() * scale;
        return path;
    }

    /**
     * Reads count × width varInts; each takes at least one byte, which bounds count before
     * allocating, and the table must consume the whole cursor.
     */
    private static int[] readRefs(Cursor cursor, int count, int width) throws IOException {
        require(count <= cursor.remaining() / width, "Truncated AT5 reference table");
        int[] refs = new int[count * width];
        for (int i = 0; i < refs.length; i++) refs[i] = cursor.varInt();
        require(cursor.remaining() == 0, "Unexpected data in AT5 reference table");
        return refs;
    }

    private Cursor cursor(long offset, int length) throws IOException {
        return cursor(source, fileSize, offset, length);
    }

    /**
     * Checks the range against the file size, reads it and wraps the bytes; a short read throws.
     */
    static Cursor cursor(Source source, long fileSize, long offset, int length)
            throws IOException {
        checkedEnd(offset, length, fileSize);
        byte[] bytes = source.read(offset, length);
        require(bytes.length == length, "Incomplete AT5 read");
        return new Cursor(bytes);
    }

    /**
     * Returns offset + length after checking both lie within [0, limit]; comparing length with
     * limit - offset avoids overflowing the sum.
     */
    static long checkedEnd(long offset, long length, long limit) throws IOException {
        require(offset >= 0 && offset <= limit && length >= 0
                && length <= limit - offset, "AT5 data points outside its parent");
        return offset + length;
    }

    /**
     * Every format check throws an IOException carrying its reason.
     */
    static void require(boolean condition, String reason) throws IOException {
        if (!condition) throw new IOException(reason);
    }

    /**
     * Uses closed intervals, so boxes that only touch at an edge count as overlapping.
     */
    private static boolean overlaps(double minX, double minY, double maxX, double maxY,
                                    double[] window) {
        return minX <= window[2] && maxX >= window[0]
                && minY <= window[3] && maxY >= window[1];
    }

    /**
     * Inverse Mercator x; WORLD_LIMIT maps to 180°.
     */
    private static double longitude(double meters) {
        return Math.toDegrees(meters / RADIUS);
    }

    /**
     * Inverse Mercator y through atan(sinh(y / R)); 0 maps to 0°.
     */
    private static double latitude(double meters) {
        return Math.toDegrees(Math.atan(Math.sinh(meters / RADIUS)));
    }

    /**
     * Forward Mercator y, R · ln tan(π/4 + φ/2); it is infinite at ±90°, hence the viewport check.
     */
    private static double projectedLatitude(double degrees) {
        return RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(degrees) / 2));
    }

    /**
     * Sequential little-endian reader over one array; every read passes through advance, so an
     * overrun throws IOException instead of an index error.
     */
    static final class Cursor {
        final byte[] bytes;
        int position;

        Cursor(byte[] bytes) { this.bytes = bytes; }
        int remaining() { return bytes.length - position; }
        /**
         * Returns the start of the consumed range and moves the position past it.
         */
        int advance(int length) throws IOException {
            require(length >= 0 && length <= remaining(), "Truncated AT5 structure");
            int start = position;
            position += length;
            return start;
        }
        int u8() throws IOException { return bytes[advance(1)] & 0xff; }
        /**
         * Operands are evaluated left to right, so the first byte is the low one: 0x34 0x12 gives
         * 0x1234.
         */
        int u16() throws IOException { return u8() | u8() << 8; }
        int i32() throws IOException { return u16() | u16() << 16; }
        long u32() throws IOException { return Integer.toUnsignedLong(i32()); }
        /**
         * The low bits of the first byte tag the width: bit 0 means one byte holding 7 bits, bit 1
         * two bytes holding 14, bit 2 three bytes holding 21, otherwise four bytes holding 29;
         * results are never negative. 0x07 gives 3, and 0x02 0x01 gives 0x102 >>> 2 = 64.
         */
        int varInt() throws IOException {
            int first = u8();
            if ((first & 0x01) != 0) return first >>> 1;
            int value = first | u8() << 8;
            if ((first & 0x02) != 0) return value >>> 2;
            value |= u8() << 16;
            if ((first & 0x04) != 0) return value >>> 3;
            return (value | u8() << 24) >>> 3;
        }
        /**
         * One length byte, or 0xFF followed by a 16-bit length.
         */
        int stringLength() throws IOException {
            int small = u8();
            return small == 0xff ? u16() : small;
        }
        void skipString() throws IOException { advance(stringLength()); }
        /**
         * Without octal escapes the raw bytes are decoded as strict UTF-8, falling back to the
         * windows-1252 text when they are invalid.
         */
        String string() throws IOException {
            int length = stringLength();
            int offset = advance(length);
            ByteBuffer raw = ByteBuffer.wrap(bytes, offset, length);
            String literal = WINDOWS_1252.decode(raw).toString();
            Matcher matcher = OCTAL.matcher(literal);
            if (!matcher.find()) {
                try {
                    return StandardCharsets.UTF_8.newDecoder()
                        .decode(ByteBuffer.wrap(bytes, offset, length)).toString();
                } catch (CharacterCodingException error) {
                    return literal;
                }
            }
            // Backslash octal escapes stand for raw bytes; replace them before decoding.
            ByteBuffer octalBytes = ByteBuffer.allocate(length);
            // Each escape shrinks four chars to one byte, so length bytes always suffice. For
            // example, caf\303\251 becomes bytes 63 61 66 C3 A9, which decode as UTF-8 to café.
            int previous = 0;
            do {
                octalBytes.put(bytes, offset + previous, matcher.start() - previous);
                octalBytes.put((byte) Integer.parseInt(matcher.group(1), 8));
                previous = matcher.end();
            } while (matcher.find());
            octalBytes.put(bytes, offset + previous, length - previous);
            ((Buffer) octalBytes).flip();
            try {
                // Duplicates leave octalBytes at position 0, so the fallback decodes the same
                // bytes again.
                return StandardCharsets.UTF_8.newDecoder()
                    .decode(octalBytes.duplicate()).toString();
            } catch (CharacterCodingException error) {
                return WINDOWS_1252.decode(octalBytes.duplicate()).toString();
            }
        }
        /**
         * Eight little-endian bytes read as an IEEE double; NaN or infinity throws.
         */
        double measurement() throws IOException {
            double value = Double.longBitsToDouble(u32() | u32() << 32);
            require(Double.isFinite(value), "Invalid depth or elevation in AT5");
            return value;
        }
        /**
         * One signed byte, or the escape byte 0x80 followed by a signed 16-bit value: 0xFE gives
         * -2, and 0x80 0x34 0x12 gives 4660.
         */
        int delta() throws IOException {
            byte wide = (byte) u8();
            return wide != (byte) 0x80 ? wide : (short) u16();
        }
    }

    /** Base entries of the NOS nautical chart palette as RGB values. */
    private static final int[] NOS_BASE_RGB = {
        0x000000, 0x000080, 0x008000, 0x008080, 0x800000, 0x800080,
        0x808000, 0xC0C0C0, 0x808080, 0x0000FF, 0x00FF00, 0x00FFFF,
        0xFF0000, 0xFF00FF, 0xFFFF00, 0xFFFFFF, 0x8CC8FF, 0xB4F0B4,
        0xFFC8C8, 0xFF8000, 0xFFE696, 0xFFFFC0, 0xE0FFB0, 0xFFFF60,
        0xD0D040, 0x80FF60, 0x000040, 0x004000, 0x807346, 0x404000,
        0x400000,
    };

    /**
     * A pen's colour, as explicit ARGB and/or palette index, and its width; all three are null for
     * NONE.
     */
    private static final class Pen {
        final Integer argb;
        final Integer paletteIndex;
        final Integer width;

        Pen(Integer argb, Integer paletteIndex, Integer width) {
            this.argb = argb;
            this.paletteIndex = paletteIndex;
            this.width = width;
        }

        /**
         * Shared sentinel; readPaint compares against it by identity.
         */
        static final Pen NONE = new Pen(null, null, null);
    }

    private static final class PaintValues {
        final Integer fillArgb;
        final Integer fillPaletteIndex;
        final Pen stroke;
        final Pen casing;

        PaintValues(Integer fillArgb, Integer fillPaletteIndex, Pen stroke, Pen casing) {
            this.fillArgb = fillArgb;
            this.fillPaletteIndex = fillPaletteIndex;
            this.stroke = stroke;
            this.casing = casing;
        }

        /**
         * Shared no-paint value for types whose paint cannot be decoded.
         */
        static final PaintValues NONE = new PaintValues(null, null, Pen.NONE, Pen.NONE);
    }

    /**
     * Decodes the fill and pen paints of a line or area type, so unusual paints
     * yield no paint instead of making the type directory unreadable.
     */
    private static PaintValues readPaint(Cursor cursor, int kind) {
        // Only line and area types with at least 30 bytes left carry a paint.
        if (kind != 2 && kind != 3 || cursor.remaining() < 30) return PaintValues.NONE;
        try {
            cursor.i32();
            // Versions 3 and 5 are decoded; version 5 adds a casing pen for lines.
            int version = cursor.i32();
            if (version != 3 && version != 5) return PaintValues.NONE;
            cursor.advance(18);
            if (kind == 3) {
                int flags = cursor.i32();
                if (flags != 1 && flags != 3 && flags != 0x11 && flags != 0x13) {
                    return PaintValues.NONE;
                }
                int paletteIndex = cursor.u8();
                // Rotating right by 8 moves the low byte to the top, so 0x336699FF becomes
                // 0xFF336699.
                Integer fill = flags == 0x11 ? Integer.rotateRight(cursor.i32(), 8) : null;
                Pen stroke = Pen.NONE;
                // Flags with bit 1 add an outline colour and a pen; under 0x13 a non-zero colour
                // replaces the fill and the pen takes its colour from its trailing word.
                if ((flags & 2) != 0) {
                    int colour = cursor.i32();
                    if (flags == 0x13 && colour != 0) fill = Integer.rotateRight(colour, 8);
                    stroke = readPen(cursor, flags == 0x13);
                }
                // Areas always keep the palette index for the fill and never have a casing.
                return new PaintValues(fill, paletteIndex, stroke, Pen.NONE);
            }
            Pen casing = Pen.NONE;
            Pen stroke = readPen(cursor, false);
            // In version 5 the first pen becomes the casing and 21 bytes separate it from the
            // inner stroke pen.
            if (version == 5 && stroke != Pen.NONE) {
                cursor.advance(21);
                casing = stroke;
                stroke = readPen(cursor, false);
            }
            return new PaintValues(null, null, stroke, casing);
        } catch (IOException outsideStyleRecord) {
            return PaintValues.NONE;
        }
    }

    /**
     * The pen layout depends on its flag word; unknown flags return NONE after consuming only that
     * word.
     */
    private static Pen readPen(Cursor cursor, boolean colourIndex) throws IOException {
        int flags = cursor.i32();
        if (flags != 0x93 && flags != 0x97 && flags != 0xB3 && flags != 0xF3
                && flags != 0xF7 && flags != 0x493) return Pen.NONE;
        // Skips one byte before the 16-bit width.
        cursor.u8();
        int width = cursor.u16();
        int paletteIndex = cursor.u8();
        // Only 0xB3 stores an explicit colour at this point.
        Integer argb = flags == 0xB3 ? Integer.rotateRight(cursor.i32(), 8) : null;
        // Flags with bit 2 (0x97 and 0xF7) add two bytes, and 0xF3 and 0xF7 add five more.
        if ((flags & 4) != 0) cursor.advance(2);
        if (flags == 0xF3 || flags == 0xF7) cursor.advance(5);
        cursor.u8();
        // 0x493 pens, and pens read for 0x13 areas, end with a colour word that sets or replaces
        // argb.
        if (flags == 0x493 || colourIndex) argb = Integer.rotateRight(cursor.i32(), 8);
        return new Pen(argb, paletteIndex, width);
    }

    /** Per-type display settings from the AT5 type directory. */
    private static final class Style {
        /**
         * 1 point, 2 line, 3 area; readCell treats 4 as a nested grid.
         */
        final int kind;
        /**
         * Exact flag word; readGeometries selects the label, measurements and node references by
         * its bits and exact values.
         */
        final int flags;
        final String category;
        final String layer;
        final PaintValues paint;

        Style(int kind, int flags, String category, String layer, PaintValues paint) {
            this.kind = kind;
            this.flags = flags;
            this.category = category;
            this.layer = layer;
            this.paint = paint;
        }

        /**
         * Lists the exact flag values readGeometries can decode for each kind; everything else,
         * including kind 4 and flags -1, is unsupported.
         */
        boolean supported() {
            return switch (kind) {
                case 1 -> flags == 0 || flags == 0x10 || flags == 0x11
                    || flags == 0x1010 || flags == 0x1011 || flags == 0x41010;
                case 2 -> flags == 0x20 || flags == 0x21 || flags == 0x28
                    || flags == 0x821 || flags == 0x828;
                case 3 -> flags == 4 || flags == 5 || flags == 0x10C;
                default -> false;
            };
        }
    }
}
