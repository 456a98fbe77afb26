/*
 * Serves random-access byte ranges of an AT5 chart by keeping one 64 KiB page, aligned to a page
 * boundary, in memory. Pages come straight from the channel, or through MapCatalog.readRange when
 * a catalog entry is given, in which case a GeneralSecurityException surfaces as an IOException.
 * read copies across page boundaries and reloads the cache on each page change. The old page is
 * zero-filled before being dropped, and close does the same.
 */
package ru.calveria.cartography;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/** Channel-backed seekable AT5 byte source using a single-page cache. */
final class ChartSource implements At5Vector.Source, AutoCloseable {
    private static final int PAGE = 64 * 1024;

    private final FileChannel channel;
    private final MapCatalog catalog; private final MapCatalog.Entry entry;
    private final long length; private long cachedOffset = -1; private byte[] cached;

    ChartSource(FileChannel channel, MapCatalog catalog,
                       MapCatalog.Entry entry) throws IOException {
        this.channel = channel; this.catalog = catalog; this.entry = entry;
        // With an entry, the readable length is the entry's size rather than the whole channel's.
        this.length = entry == null ? channel.size() : entry.size;
    }

    @Override
    public long size() { return length; }

    @Override
    public byte[] read(long position, int size) throws IOException {
        // Comparing size with length - position avoids overflow in position + size.
        if (position < 0 || size < 0 || position > length || size > length - position) {
            throw new EOFException("Запрошены данные за пределами AT5");
        }
        byte[] out = new byte[size]; int copied = 0;
        while (copied < size) {
            // Position 70000 maps to page 65536, leaving 4464 as the offset into the cache.
            long page = position / PAGE * PAGE;
            if (cachedOffset != page) {
                clear();
                cached = page(page);
                cachedOffset = page;
            }
            int start = (int)(position - page);
            // The last page can be shorter than PAGE, so the copy is capped at the cached length.
            int count = Math.min(size - copied, cached.length - start);
            System.arraycopy(cached, start, out, copied, count);
            copied += count; position += count;
        }
        return out;
    }

    private byte[] page(long position) throws IOException {
        // The final page holds only the bytes left before length.
        int size = (int)Math.min((long)PAGE, length - position);
        if (entry != null) {
            try { return catalog.readRange(channel, entry.name, position, size); }
            catch (GeneralSecurityException error) {
                throw new IOException("Блок AT5 не прошёл проверку", error);
            }
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        while (buffer.hasRemaining()) {
            // A positional read leaves the channel position untouched and may return fewer bytes,
            // so the loop continues. A result of -1 or 0 is treated as a truncated block.
            int count = channel.read(buffer, position + buffer.position());
            if (count <= 0) throw new EOFException("Неполный блок AT5");
        }
        return buffer.array();
    }

    private void clear() {
        if (cached != null) { Arrays.fill(cached, (byte)0); cached = null; }
        cachedOffset = -1;
    }

    @Override
    public void close() { clear(); }
}
