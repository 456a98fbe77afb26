/*
 * Reads a raster chart file through the At5Vector helpers and turns its textures into ARGB pixels.
 * The constructor parses the header, uses readLevel to confirm a single CoastTexture imagery type
 * and derive metres per pixel from its name, then readBlocks loads every block's bounds and
 * directory location. tiles walks the blocks that overlap a viewport, validates each cell's tile
 * table and returns Tile handles pointing at BC1 data. readArgb decodes one such handle, so it
 * needs a Tile from tiles on the same instance.
 */
package ru.calveria.cartography;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reader for AT5 charts that carry a single CoastTexture imagery type made of
 * 256×256 BC1 tiles.
 */
public final class At5Raster {

    /**
     * Pixels per tile side; a tile covers tileMetres, which is this value times metresPerPixel.
     */
    public static final int TILE_SIZE = 256;

    // The type directory starts with five skipped bytes and a u32 type count.
    private static final int TYPE_HEADER_BYTES = 9;
    /**
     * Upper bound on the block directory's byte length, checked in readBlocks before the directory
     * is read.
     */
    private static final int INDEX_LIMIT = 1_048_576;
    private static final int SINGLE_TYPE_LIMIT = 65_807;
    /**
     * The whole name must match. An optional "1D" marks a fractional resolution (one over the
     * number), and the number has one to five digits with no leading zero.
     */
    private static final Pattern TEXTURE_NAME = Pattern.compile(
            "CoastTexture(1D)?([1-9][0-9]{0,4})", Pattern.CASE_INSENSITIVE);
    /**
     * A 256×256 BC1 texture is 64×64 blocks of 8 bytes, which gives 32,768 bytes.
     */
    private static final int TILE_BYTES = 32_768;

    private final At5Vector.Source source;
    private final At5Vector.Header header;
    private final double metresPerPixel;
    private final int tileMetres;
    private final List<Block> blocks;

    public At5Raster(At5Vector.Source source) throws IOException {
        this.source = source;
        header = new At5Vector.Header(source);
        metresPerPixel = readLevel(source, header);
        At5Vector.require(metresPerPixel > 0, "Expected one CoastTexture imagery type");
        // The cast truncates, but the powers of two allowed by readLevel give whole values: 2 m/px
        // gives 512, and 1/4 m/px gives 64.
        tileMetres = (int)(metresPerPixel * TILE_SIZE);
        blocks = readBlocks();
    }

    /**
     * Returns false wherever readLevel returns 0, but a malformed type directory still throws
     * through require.
     */
    public static boolean isRaster(At5Vector.Source source) throws IOException {
        return readLevel(source, new At5Vector.Header(source)) > 0;
    }

    /**
     * Returns 0 when the file is not a single-type CoastTexture chart, throws when its structures
     * are malformed, and otherwise returns metres per pixel.
     */
    private static double readLevel(At5Vector.Source source, At5Vector.Header header)
            throws IOException {
        At5Vector.Span types = header.sections[1];
        if (types.length == 0) return 0;
        At5Vector.require(types.length >= TYPE_HEADER_BYTES, "Truncated AT5 type directory");
        At5Vector.Cursor type = At5Vector.cursor(source, header.fileSize, types.offset, TYPE_HEADER_BYTES);
        type.advance(5);
        if (type.u32() != 1) return 0;
        // The size limit is enforced only after a single type has been confirmed, so other charts
        // are rejected without it.
        At5Vector.require(types.length <= SINGLE_TYPE_LIMIT,
                "AT5 type directory exceeds reader limit");
        At5Vector.Cursor palette = At5Vector.cursor(source, header.fileSize,
                types.offset + TYPE_HEADER_BYTES, types.length - TYPE_HEADER_BYTES);
        Matcher matcher = TEXTURE_NAME.matcher(palette.string());
        if (!matcher.matches()) return 0;
        int records = palette.i32();
        At5Vector.require(records >= 1 && records <= 32, "Invalid CoastTexture display table");
        // Display offsets are relative to the end of the type directory.
        long displayBase = types.end();
        long display = displayBase + palette.u32();
        long byteLength = palette.u32();
        // Only the first display record is used. The rest are skipped at 8 bytes each, and the
        // directory must end exactly after them.
        palette.advance((records - 1) * 8);
        At5Vector.require(palette.remaining() == 0 && byteLength >= 2,
                "Invalid CoastTexture display record");
        At5Vector.checkedEnd(display, byteLength, header.fileSize);
        // A display whose first u16 is not 6 means the file is not treated as raster.
        if (At5Vector.cursor(source, header.fileSize, display, 2).u16() != 6) return 0;
        int resolution = Integer.parseInt(matcher.group(2));
        boolean inverse = matcher.group(1) != null;
        // (r-1)&r is zero only for powers of two: 8 gives 7&8=0, while 12 gives 11&12=8. Capping
        // inverse values at 256 keeps tileMetres at 1 or more.
        At5Vector.require((((resolution - 1) & resolution) == 0) && resolution <= 8192
                && (!inverse || resolution <= TILE_SIZE),
                "Unsupported CoastTexture pixel resolution");
        // "CoastTexture4" gives 4 m/px, and "CoastTexture1D4" gives 0.25 m/px.
        return inverse ? 1d / resolution : resolution;
    }

    public double metresPerPixel() { return metresPerPixel; }

    public int[] bounds() { return header.bounds.clone(); }

    /**
     * Section 3 holds the block directory, and the offset of section 4 closes the region in which
     * block data may lie.
     */
    private List<Block> readBlocks() throws IOException {
        At5Vector.Span directory = header.sections[3];
        long grids = header.sections[4].offset;
        At5Vector.require(directory.length <= INDEX_LIMIT && directory.end() <= grids,
                "Invalid CoastTexture block directory");
        At5Vector.Cursor index = cursor(directory.offset, directory.length);
        int count = index.varInt();
        // Each entry is two varInts of at least one byte each, so this bounds count before the
        // list is allocated.
        At5Vector.require(count <= index.remaining() / 2, "Invalid CoastTexture block count");
        List<At5Vector.Span> spans = new ArrayList<At5Vector.Span>(count);
        for (int i = 0; i < count; ++i) {
            // Block offsets are relative to the directory's end. Java evaluates arguments left to
            // right, so the offset is read before the length.
            spans.add(new At5Vector.Span(directory.end() + index.varInt(), index.varInt()));
        }
        At5Vector.require(index.remaining() == 0, "Unexpected CoastTexture block references");
        // Sorting by offset lets each block's end be the next block's start, and the last block
        // ends at the section 4 offset.
        spans.sort(Comparator.comparingLong(span -> span.offset));
        List<Block> result = new ArrayList<Block>(count);
        for (int i = 0; i < count; ++i) {
            At5Vector.Span span = spans.get(i);
            long end = i + 1 < count ? spans.get(i + 1).offset : grids;
            At5Vector.require(end <= grids && span.length >= 25 && span.length <= 4096,
                    "Invalid CoastTexture block header range");
            At5Vector.checkedEnd(span.offset, span.length, end);
            At5Vector.Cursor block = cursor(span.offset, span.length);
            // A block header starts with marker 16 and three skipped bytes, then its west, south,
            // east and north bounds.
            At5Vector.require(block.u8() == 16, "Unsupported CoastTexture block marker");
            block.advance(3);
            int west = block.i32();
            int south = block.i32();
            int east = block.i32();
            int north = block.i32();
            // The u16 and the string are read only to move past them.
            block.u16();
            block.skipString();
            At5Vector.require(block.varInt() == 1, "Expected a single grid in the CoastTexture block");
            // The stored directory position is span.end()+gridOffset+gridLength, with length
            // `before`. If the span ends at 1000, gridOffset is 10 and gridLength is 200, the
            // directory is read at 1210.
            long gridOffset = block.u32();
            long gridLength = block.u32();
            int range = block.varInt();
            int before = block.varInt();
            int nodes = block.varInt();
            // Each boundary node takes 8 bytes; the check runs before advance so nodes*8 cannot
            // exceed what remains.
            At5Vector.require(nodes <= block.remaining() / 8, "Invalid CoastTexture block boundary nodes");
            block.advance(nodes * 8);
            At5Vector.require(block.remaining() == 0 && range == gridLength
                    && before >= 21 && before <= 4096 && west < east && south < north,
                    "Invalid CoastTexture grid range");
            long target = span.end() + gridOffset + gridLength;
            // The cell directory must lie wholly before this block's end.
            At5Vector.checkedEnd(target, before, end);
            result.add(new Block(west, south, east, north, target, before, end));
        }
        return result;
    }

    public List<Tile> tiles(double west, double south, double east, double north)
            throws IOException {
        return tiles(west, south, east, north, Integer.MAX_VALUE);
    }

    /**
     * The viewport uses the same units as the block bounds. Collection stops as soon as limit
     * tiles are found.
     */
    public List<Tile> tiles(double west, double south, double east, double north, int limit)
            throws IOException {
        At5Vector.require(Double.isFinite(west) && Double.isFinite(south)
                && Double.isFinite(east) && Double.isFinite(north)
                && west < east && south < north, "Invalid CoastTexture viewport");
        At5Vector.require(limit > 0, "Invalid CoastTexture tile limit");
        List<Tile> result = new ArrayList<Tile>();
        for (Block block : blocks) {
            // overlaps is strict, so a block that only touches the viewport's edge is skipped.
            if (!overlaps(block.west, block.south, block.east, block.north,
                    west, south, east, north)) {
                continue;
            }
            // The cell directory is reread on every call; nothing is cached between viewports.
            At5Vector.Cursor grid = cursor(block.gridOffset, block.gridLength);
            int originX = grid.i32();
            int originY = grid.i32();
            int width = grid.i32();
            int height = grid.i32();
            int columns = grid.u16();
            int rows = grid.u16();
            int records = grid.varInt();
            // Cells must be square at tileMetres, with at most 20×20 of them. Each record needs at
            // least two bytes, and the long sums keep the far edges within int range.
            At5Vector.require(width == tileMetres && height == width
                    && columns >= 1 && columns <= 20 && rows >= 1 && rows <= 20
                    && records == columns * rows && records <= grid.remaining() / 2
                    && originX + (long)columns * width <= Integer.MAX_VALUE
                    && originY + (long)rows * height <= Integer.MAX_VALUE,
                    "Invalid CoastTexture grid dimensions");
            long dataStart = block.gridOffset;
            long dataEnd = dataStart + block.gridLength;
            // Cells are in row-major order from the origin: with 3 columns, record 5 sits at
            // column 5%3=2 and row 5/3=1.
            for (int i = 0; i < records; ++i) {
                int table = grid.varInt();
                int length = grid.varInt();
                // A zero length marks an empty cell. Its varInts are still consumed, so the final
                // remaining check holds.
                if (length == 0) continue;
                int x = originX + (i % columns) * width;
                int y = originY + (i / columns) * height;
                if (!overlaps(x, y, x + width, y + height, west, south, east, north)) {
                    continue;
                }
                // Tile tables follow the grid directory.
                long tableOffset = dataEnd + table;
                // The table holds four varInts: two markers, the texture offset and the payload
                // size.
                At5Vector.require(length >= 4 && length <= 16,
                        "Invalid CoastTexture tile table size");
                At5Vector.checkedEnd(tableOffset, length, block.end);
                At5Vector.Cursor tableCursor = cursor(tableOffset, length);
                // Only tables whose first two values are 1 and 0 are accepted.
                At5Vector.require(tableCursor.varInt() == 1 && tableCursor.varInt() == 0,
                        "Unsupported CoastTexture tile feature");
                // The texture offset is relative to the table's end. The payload is a 4-byte
                // length prefix plus the BC1 data.
                long texture = tableOffset + length + tableCursor.varInt();
                int payload = tableCursor.varInt();
                At5Vector.require(tableCursor.remaining() == 0 && payload == TILE_BYTES + 4,
                        "Expected a complete 256×256 BC1 texture");
                At5Vector.checkedEnd(texture, payload, block.end);
                // The Tile offset skips the prefix, so readArgb starts directly at the BC1 blocks.
                long dds = texture + 4;
                At5Vector.require(cursor(texture, 4).i32() == TILE_BYTES,
                        "Invalid BC1 texture length");
                result.add(new Tile(this, x, y, width, dds));
                // Returning here leaves the rest of this block's cells unvalidated.
                if (result.size() == limit) return result;
            }
            // After a full pass, the cell directory must be consumed exactly.
            At5Vector.require(grid.remaining() == 0,
                    "Unexpected bytes in the CoastTexture cell directory");
        }
        return result;
    }

    /** @return raster ARGB с origin в северо-западном углу тайла. */
    public int[] readArgb(Tile tile) throws IOException {
        // The identity check ensures the tile's offset refers to this instance's source.
        At5Vector.require(tile.chart == this, "CoastTexture tile belongs to another chart");
        At5Vector.Cursor blocks = cursor(tile.offset, TILE_BYTES);
        int[] result = new int[TILE_SIZE * TILE_SIZE];
        int[] palette = new int[4];
        // Rows are filled from the last one upward, so the first stored block row becomes the
        // bottom of the result; inside a block, y also descends.
        for (int row = TILE_SIZE - 1; row >= 0; row -= 4) {
            for (int column = 0; column < TILE_SIZE; column += 4) {
                int first = blocks.u16();
                int second = blocks.u16();
                // Each pixel takes two index bits, consumed from the lowest bits upward across the
                // four pixels of a row.
                int indices = blocks.i32();
                palette[0] = fromRgb565(first);
                palette[1] = fromRgb565(second);
                // This is BC1 mode selection. When first > second there are four opaque colours
                // with thirds blends; otherwise the third is the midpoint and index 3 gives 0, a
                // fully transparent black.
                if (first > second) {
                    palette[2] = blend(palette[0], palette[1], 2, 3);
                    palette[3] = blend(palette[1], palette[0], 2, 3);
                } else {
                    palette[2] = blend(palette[0], palette[1], 1, 2);
                    palette[3] = 0;
                }
                for (int y = row; y > row - 4; --y) {
                    int target = y * TILE_SIZE + column;
                    for (int x = 0; x < 4; ++x, indices >>>= 2) {
                        result[target + x] = palette[indices & 3];
                    }
                }
            }
        }
        return result;
    }

    private At5Vector.Cursor cursor(long offset, int length) throws IOException {
        return At5Vector.cursor(source, header.fileSize, offset, length);
    }

    /**
     * The comparisons are strict, so boxes that share only an edge do not overlap.
     */
    private static boolean overlaps(int west, int south, int east, int north,
            double expectedWest, double expectedSouth, double expectedEast, double expectedNorth) {
        return west < expectedEast && east > expectedWest
                && south < expectedNorth && north > expectedSouth;
    }

    /**
     * Replicating high bits expands 5 and 6 bits to 8: red 31 becomes 248|7=255, and green 63
     * becomes 252|3=255.
     */
    private static int fromRgb565(int value) {
        int red = value >>> 11;
        int green = (value >>> 5) & 0x3f;
        int blue = value & 0x1f;
        return argb((red << 3) | (red >>> 2), (green << 2) | (green >>> 4),
                (blue << 3) | (blue >>> 2));
    }

    /**
     * Computes (weight·first + second)/divisor per channel: weights 2/3 give (2a+b)/3, and 1/2
     * gives (a+b)/2, both truncated.
     */
    private static int blend(int first, int second, int weight, int divisor) {
        return argb(mixChannel(first >>> 16, second >>> 16, weight, divisor),
                mixChannel(first >>> 8, second >>> 8, weight, divisor),
                mixChannel(first, second, weight, divisor));
    }

    private static int mixChannel(int first, int second, int weight, int divisor) {
        // The masks drop higher channels and alpha, which remain after the shifts in blend.
        return (((first & 0xff) * weight + (second & 0xff)) / divisor);
    }

    private static int argb(int red, int green, int blue) {
        // Alpha is always 0xff, so every colour built here is opaque.
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Bounds come from the block header. gridOffset and gridLength locate the cell directory, and
     * end is the exclusive limit for tile tables and textures.
     */
    private static final class Block {
        final int west;
        final int south;
        final int east;
        final int north;
        final long gridOffset;
        final int gridLength;
        final long end;

        Block(int west, int south, int east, int north, long gridOffset, int gridLength, long end) {
            this.west = west;
            this.south = south;
            this.east = east;
            this.north = north;
            this.gridOffset = gridOffset;
            this.gridLength = gridLength;
            this.end = end;
        }
    }

    /**
     * A handle to one tile: public bounds in chart units, plus the BC1 data offset and owning
     * chart that readArgb checks.
     */
    public static final class Tile {
        private final At5Raster chart;
        public final int west;
        public final int south;
        public final int east;
        public final int north;
        private final long offset;

        /**
         * size is the tile width in chart units; east and north are derived from it.
         */
        private Tile(At5Raster chart, int west, int south, int size, long offset) {
            this.chart = chart;
            this.west = west;
            this.south = south;
            this.east = west + size;
            this.north = south + size;
            this.offset = offset;
        }
    }
}
