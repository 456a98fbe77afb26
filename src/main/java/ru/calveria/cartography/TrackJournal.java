package ru.calveria.cartography;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Binary journal for the live GPS track. Records have a fixed size, so a
 * trailing partial record left by an interrupted write is cut off when the
 * journal is reopened and the complete records before it are kept.
 *
 * On-disk layout:
 *  - 29-byte header: magic, completion marker, recording UUID, start time;
 *  - 25-byte records: break flag, epoch millis, longitude, latitude.
 */
final class TrackJournal implements Closeable {

    static final int MAX_POINTS = 200_000;

    private static final int MAGIC = 0x45425431;
    /**
     * 29 bytes = 4 magic + 1 completion marker + 16 UUID + 8 start time.
     */
    private static final int HEADER = 29;
    /**
     * 25 bytes = 1 break flag + 8 epoch millis + 8 longitude + 8 latitude.
     */
    private static final int RECORD = 25;

    private final RandomAccessFile file;

    final UUID id;
    final long started;
    int count;
    long lastTime;
    double lastLon;
    double lastLat;
    boolean finishing;

    /** Opens an existing journal, or creates one if the file is missing and
     * {@code create} is set; returns null otherwise. A new header is written
     * to a side file and moved into place atomically. */
    static TrackJournal open(File journal, boolean create) throws IOException {
        if (!journal.exists()) {
            if (!create) {
                return null;
            }
            File temporary = new File(
                    journal.getParentFile(), journal.getName() + ".new"
            );
            UUID id = UUID.randomUUID();
            try (RandomAccessFile raw = new RandomAccessFile(temporary, "rw")) {
                // Clears a side file left by an earlier attempt that failed before the move.
                raw.setLength(0L);
                raw.writeInt(MAGIC);
                raw.writeByte(0);
                raw.writeLong(id.getMostSignificantBits());
                raw.writeLong(id.getLeastSignificantBits());
                raw.writeLong(System.currentTimeMillis());
                raw.getFD().sync();
            }
            // The journal path either does not exist or already holds a complete, synced header.
            Files.move(
                    temporary.toPath(), journal.toPath(),
                    StandardCopyOption.ATOMIC_MOVE
            );
        }
        RandomAccessFile raw = new RandomAccessFile(journal, "rw");
        try {
            return new TrackJournal(raw);
        } catch (IOException e) {
            // The handle is closed when the constructor rejects the file, so it does not leak.
            raw.close();
            throw e;
        }
    }

    private TrackJournal(RandomAccessFile opened) throws IOException {
        file = opened;
        if (file.length() < HEADER || file.readInt() != MAGIC) {
            throw new IOException("Повреждён журнал трека");
        }
        int completion = file.readUnsignedByte();
        // Only 0 (recording) and 1 (finishing) are accepted.
        if (completion > 1) {
            throw new IOException("Неизвестное состояние записи трека");
        }
        finishing = completion == 1;
        id = new UUID(file.readLong(), file.readLong());
        started = file.readLong();

        long records = (file.length() - HEADER) / RECORD;
        // This bound also keeps the int cast on the next line exact.
        if (records > MAX_POINTS) {
            throw new IOException("Превышен размер журнала трека");
        }
        count = (int) records;
        // A partial trailing record is cut off here. Example: a length of 29 + 3*25 + 10 = 114
        // gives 3 records, so the file is cut back to 104.
        long intendedLength = HEADER + records * (long) RECORD;
        if (file.length() != intendedLength) {
            file.setLength(intendedLength);
        }
        if (count != 0) {
            // Skips the 1-byte break flag of the last record. With count 2 this seeks to 29 + 25 +
            // 1 = 55.
            file.seek(HEADER + (count - 1L) * RECORD + 1L);
            lastTime = file.readLong();
            lastLon = file.readDouble();
            lastLat = file.readDouble();
        }
    }

    /** Appends one fixed-size sample and syncs it to disk. */
    void append(boolean breakPath, long time, double lon, double lat)
            throws IOException {
        if (finishing || count >= MAX_POINTS || !valid(lon, lat)) {
            throw new IOException("Невозможно добавить координаты в трек");
        }
        // The first record always carries the break flag, so segments() begins a segment there.
        byte[] data = ByteBuffer.allocate(RECORD)
                .put((byte) (breakPath || count == 0 ? 1 : 0))
                .putLong(time)
                .putDouble(lon)
                .putDouble(lat)
                .array();
        file.seek(HEADER + count * (long) RECORD);
        file.write(data);
        // count and the last-point fields move on only after the sync returns. If the write or
        // sync throws, the next append reuses the same slot.
        file.getFD().sync();
        count++;
        lastTime = time;
        lastLon = lon;
        lastLat = lat;
    }

    /** Sets the completion marker in the header and syncs it to disk. */
    void markFinished() throws IOException {
        // Offset 4 is the completion byte right after the 4-byte magic. Once it is set, append
        // refuses every call.
        file.seek(4L);
        file.writeByte(1);
        file.getFD().sync();
        finishing = true;
    }

    /** Reads the records as segments of interleaved longitude/latitude pairs. */
    List<double[]> segments() throws IOException {
        List<double[]> result = new ArrayList<>();
        // Holds interleaved lon/lat, so filled is always even. With an even capacity, one check
        // before writing a pair is enough. 256 doubles hold 128 points.
        double[] current = new double[256];
        int filled = 0;
        file.seek(HEADER);
        for (int index = 0; index < count; index++) {
            int breakPath = file.readUnsignedByte();
            file.readLong();
            double lon = file.readDouble();
            double lat = file.readDouble();
            // Corrupt flags or coordinates fail the whole read instead of yielding a partial
            // track.
            if (breakPath > 1 || !valid(lon, lat)) {
                throw new IOException("В журнале повреждены координаты трека");
            }
            if (breakPath == 1 && filled > 0) {
                result.add(Arrays.copyOf(current, filled));
                filled = 0;
            }
            if (filled == current.length) {
                current = Arrays.copyOf(current, current.length * 2);
            }
            current[filled++] = lon;
            current[filled++] = lat;
        }
        if (filled > 0) {
            result.add(Arrays.copyOf(current, filled));
        }
        return result;
    }

    /**
     * Same bounds that onLocationChanged applies before appending.
     */
    private static boolean valid(double lon, double lat) {
        return Double.isFinite(lon) && Math.abs(lon) <= 180
                && Double.isFinite(lat) && Math.abs(lat) <= 90;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
