/*
 * Builds synthetic AT5 v12 chart files in memory for tests. A little-endian Bytes writer with a
 * variable-length integer encoding feeds vector() and raster(), and each of those lays out a type
 * directory, a one-block index and a single-cell grid. Both finish through file(), which adds the
 * 44-byte header, the extent and the section table, with offsets derived from the part lengths. x
 * and y turn degrees into the integer projected coordinates that the layouts store.
 */
package ru.calveria.cartography;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Writes small AT5 v12 charts in the layout At5Vector and At5Raster read, for the tests. */
final class At5Files {
    /**
     * Serves as the sphere radius for both projections, so x and y come out in the same units.
     */
    static final double RADIUS = 6356752.314245;

    private At5Files() {}

    /**
     * Projects longitude linearly. For example, 1° gives 0.0174533 rad × RADIUS ≈ 110946.3, which
     * rounds to 110946, and 0° maps to 0.
     */
    static int x(double lon) {
        return (int) Math.round(Math.toRadians(lon) * RADIUS);
    }

    /**
     * Spherical Mercator northing, ln(tan(π/4 + φ/2)) × RADIUS, rounded to an int. The equator
     * maps to 0 and northern latitudes map to positive values.
     */
    static int y(double lat) {
        return (int) Math.round(RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
    }

    /** Little-endian bytes with the AT5 variable-length integers and short strings. */
    static final class Bytes extends ByteArrayOutputStream {
        /**
         * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so any int can be passed.
         */
        Bytes u8(int value) { write(value); return this; }
        Bytes u16(int value) { return u8(value & 0xff).u8(value >>> 8 & 0xff); }
        /**
         * Taking a long lets unsigned 32-bit offsets and negative coordinates share one path,
         * since only the low 32 bits are written, low half first.
         */
        Bytes i32(long value) { return u16((int) (value & 0xffff)).u16((int) (value >>> 16 & 0xffff)); }
        /**
         * Writes the IEEE-754 bit pattern, low word first, which gives eight little-endian bytes.
         */
        Bytes f64(double value) {
            long bits = Double.doubleToLongBits(value);
            return i32(bits).i32(bits >>> 32);
        }
        /**
         * Low tag bits in the first byte give the length: …1 means one byte, …10 two, …100 three,
         * and …000 four. For example, var(5) gives 0x0B, and var(200) gives 200<<2|2 = 0x322,
         * written as 0x22 0x03.
         */
        Bytes var(int value) {
            if (value < 1 << 7) return u8(value << 1 | 1);
            if (value < 1 << 14) return u16(value << 2 | 2);
            // value<<3 is split into its low 16 bits and then bit 16 upward as one byte, so values
            // up to 2^21−1 fit in three bytes.
            if (value < 1 << 21) return u16((value << 3 | 4) & 0xffff).u8(value << 3 >>> 16);
            // The four-byte form keeps three tag bits of zero, so the value must stay below 2^29
            // to survive the shift.
            return i32((long) value << 3);
        }
        /**
         * The length is a single byte written before the UTF-8 bytes, so the length counts bytes,
         * not characters.
         */
        Bytes text(String value) {
            byte[] data = value.getBytes(StandardCharsets.UTF_8);
            u8(data.length);
            write(data, 0, data.length);
            return this;
        }
        Bytes raw(byte[] data) { write(data, 0, data.length); return this; }
        /** A path: the first vertex whole, then each coordinate as a 16-bit escaped delta. */
        Bytes path(int[] xy) {
            // The vertex count is half the array length, since xy holds x,y pairs, and the first
            // pair is written as two full i32 values.
            var(xy.length / 2).i32(xy[0]).i32(xy[1]);
            // Each delta is taken against the same axis of the previous vertex (i−2) and masked to
            // 16 bits after a 0x80 escape byte. For example, {0,0,10,5} ends with 80 0A 00 80 05
            // 00.
            for (int i = 2; i < xy.length; i++) u8(0x80).u16(xy[i] - xy[i - 2] & 0xffff);
            return this;
        }
    }

    /** A feature type: kind, flags, category, layer. */
    record Type(int kind, int flags, String category, String layer) {}

    /**
     * Header, metadata with the extent and section table, the type directory (section 1) with its
     * display records, and the block index (section 3) followed by the given payload.
     */
    private static byte[] file(int[] extent, byte[] types, byte[] records, byte[] index, byte[] body) {
        // 3 lead bytes, 16 bytes of extent, fifteen 8-byte table entries, and the 4 extra zero
        // bytes written before entry 12.
        int metadata = 3 + 16 + 15 * 8 + 4;
        // The 44-byte header plus the metadata is where the type directory begins, and the table
        // offsets are relative to that point.
        int payload = 44 + metadata;
        // The block index starts right after the type directory and the display records.
        long typesAt = 0, indexAt = types.length + records.length;
        long end = indexAt + index.length + body.length;
        Bytes table = new Bytes();
        for (int i = 0; i < 15; i++) {
            if (i == 12) table.i32(0);
            if (i == 1) table.i32(typesAt).i32(types.length);
            else if (i == 3) table.i32(indexAt + 1).i32(index.length);
            else if (i == 4) table.i32(end).i32(0);
            else table.i32(0).i32(0);
        }
        // The whole file length. The header stores this minus the 44 header bytes, and a reader
        // comparing it rejects a file cut short by even one byte.
        long size = payload + end;
        Bytes out = new Bytes();
        // Fields written here: the magic, version 12 as a u16, and the body size, followed by the
        // metadata size.
        out.i32(0x0005AA55).u16(12).u16(0).i32(0).i32(size - 44).i32(0).i32(metadata);
        // Seven fields come to 24 bytes, so 20 zero bytes pad the header out to 44.
        out.raw(new byte[44 - out.size()]);
        out.u8(0).u8(0).u8(0).i32(extent[0]).i32(extent[1]).i32(extent[2]).i32(extent[3]).raw(table.toByteArray());
        return out.raw(types).raw(records).raw(index).raw(body).toByteArray();
    }

    /** One block with one grid cell holding a group per type; geometry[i] is type i's records. */
    static byte[] vector(int[] extent, List<Type> types, List<byte[]> geometry) {
        Bytes directory = new Bytes();
        Bytes records = new Bytes();
        // Five zero bytes come before the type count. Each directory entry then names a record by
        // its offset and length in the records buffer.
        directory.raw(new byte[5]).i32(types.size());
        for (Type type : types) {
            Bytes record = new Bytes();
            // Per-type display record: kind, category, layer, 17 zero bytes, then flags.
            record.u16(type.kind).text(type.category).text(type.layer).raw(new byte[17]).i32(type.flags);
            directory.text("type").i32(1).i32(records.size()).i32(record.size());
            records.raw(record.toByteArray());
        }
        Bytes groups = new Bytes();
        // The cell lists the type count, then for each type its index, its offset into the
        // concatenated groups and its length.
        Bytes refs = new Bytes().var(types.size());
        for (int i = 0; i < types.size(); i++) {
            refs.var(i).var(groups.size()).var(geometry.get(i).length);
            groups.raw(geometry.get(i));
        }
        byte[] cell = refs.toByteArray();
        // The grid spans the extent with 1×1 cells, and its only cell reference points at offset 0
        // for the cell's length.
        byte[] grid = new Bytes().i32(extent[0]).i32(extent[1]).i32(extent[2] - extent[0])
                .i32(extent[3] - extent[1]).u16(1).u16(1).var(1).var(0).var(cell.length).toByteArray();
        byte[] header = new Bytes().u8(1).u16(0).u8(0).i32(extent[0]).i32(extent[1]).i32(extent[2])
                .i32(extent[3]).u16(1).u8(0).var(0).var(0).var(grid.length).var(0).toByteArray();
        // The index holds one block at body offset 0, and the length given there is only the
        // header's. The grid, cell and groups follow in the order used by the offsets above.
        byte[] index = new Bytes().var(1).var(0).var(header.length).toByteArray();
        byte[] body = new Bytes().raw(header).raw(grid).raw(cell).raw(groups.toByteArray()).toByteArray();
        return file(extent, directory.toByteArray(), records.toByteArray(), index, body);
    }

    /** A CoastTexture4 chart with one 256x256 tile of one RGB565 colour at the given corner. */
    static byte[] raster(int west, int south, int colour565) {
        // 1024 units across 256 pixels is the 4 metres per pixel that the reader test expects, and
        // the east edge ends up at west + 1024.
        int side = 1024;
        int[] extent = {west, south, west + side, south + side};
        Bytes display = new Bytes().u16(6);
        Bytes directory = new Bytes();
        directory.raw(new byte[5]).i32(1).text("CoastTexture4").i32(1).i32(0).i32(display.size());
        Bytes texture = new Bytes().i32(32_768);
        // A 256-pixel side split into 64 blocks gives 4×4 pixels per block, 8 bytes each. Every
        // block carries the same colour, so the tile decodes as one flat colour, and 4096 × 8 =
        // 32768 bytes.
        for (int block = 0; block < 64 * 64; block++) texture.u16(colour565).u16(0).i32(0);
        // 32772 is the 4-byte length prefix plus the 32768 texture bytes.
        byte[] table = new Bytes().var(1).var(0).var(0).var(32_772).toByteArray();
        byte[] cells = new Bytes().i32(west).i32(south).i32(side).i32(side).u16(1).u16(1).var(1).var(0)
                .var(table.length).toByteArray();
        byte[] header = new Bytes().u8(16).u8(0).u16(0).i32(extent[0]).i32(extent[1]).i32(extent[2])
                .i32(extent[3]).u16(0).u8(0).var(1).i32(0).i32(0).var(0).var(cells.length).var(0).toByteArray();
        byte[] index = new Bytes().var(1).var(0).var(header.length).toByteArray();
        byte[] body = new Bytes().raw(header).raw(cells).raw(table).raw(texture.toByteArray()).toByteArray();
        return file(extent, directory.toByteArray(), display.toByteArray(), index, body);
    }
}
