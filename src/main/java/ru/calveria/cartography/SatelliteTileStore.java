/*
 * Keeps one JPEG satellite tile per file under a root directory, each prefixed with the HTTP
 * caching headers it arrived with. Policy.response turns a connection's headers, falling back to a
 * previous policy's values, into a policy with a computed freshness deadline. write persists it
 * through a synced temporary file and an atomic rename. read parses it back and rebuilds the
 * policy, so its store and reuse flags are recomputed from the saved header strings. Callers use
 * fresh to decide whether to serve the tile, and validate to add conditional request headers when
 * it must be rechecked.
 */
package ru.calveria.cartography;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** JPEG tiles stored together with their HTTP freshness/revalidation metadata. */
final class SatelliteTileStore {
    private static final int MAGIC = 0x45424931;
    /**
     * Largest JPEG payload accepted by both read and write.
     */
    static final int MAX_BYTES = 384 * 1024;
    private final File root;

    SatelliteTileStore(File root) { this.root = root; }
    // Directories from the key's high bit fields, file name from its low 21 bits.
    private File file(long tile) {
        return new File(new File(root, Long.toString(tile>>>42) + "/" + ((tile>>>21)&0x1F_FFFFL)),
                Long.toString(tile&0x1F_FFFFL) + ".tile");
    }

    /**
     * Returns null rather than throwing for any missing, oversized, truncated or malformed file,
     * or one with bytes after the JPEG, so callers treat every such case as a cache miss.
     */
    Entry read(long tile) {
        File file = file(tile);
        // Rejects a file longer than the payload limit plus a fixed header allowance before
        // opening it.
        if (!file.isFile() || file.length() > MAX_BYTES + 16000) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != MAGIC) return null;
            // Arguments are evaluated left to right, matching the field order written by write.
            Policy policy = new Policy(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(),
                    in.readLong(), in.readLong(), in.readLong());
            int length = in.readInt();
            // A stored policy whose recomputed flags forbid storing is treated as absent.
            if (!policy.mayStore || length < 1 || length > MAX_BYTES) return null;
            byte[] jpeg = new byte[length];
            in.readFully(jpeg);
            return in.read() == -1 ? new Entry(policy, jpeg) : null;
        } catch (IOException | SecurityException ignored) {
            return null;
        }
    }

    boolean write(long tile, Entry entry) {
        // A policy that forbids storing also deletes any earlier copy of the tile.
        if (!entry.policy.mayStore) { remove(tile); return false; }
        File destination = file(tile), parent = destination.getParentFile();
        File temporary = null;
        try {
            if (entry.jpeg.length < 1 || entry.jpeg.length > MAX_BYTES
                    || !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) return false;
            // The temporary file sits in the destination directory so the final move stays on one
            // file system.
            temporary = File.createTempFile("next-", ".tmp", parent);
            try (FileOutputStream raw = new FileOutputStream(temporary);
                 DataOutputStream out = new DataOutputStream(new BufferedOutputStream(raw))) {
                Policy p = entry.policy;
                out.writeInt(MAGIC); out.writeUTF(p.control); out.writeUTF(p.etag);
                out.writeUTF(p.modified); out.writeUTF(p.vary); out.writeLong(p.expires);
                out.writeLong(p.received); out.writeLong(p.freshUntil);
                out.writeInt(entry.jpeg.length); out.write(entry.jpeg);
                // Flushes the buffer and syncs the descriptor so the data is on disk before the
                // rename makes it visible.
                out.flush(); raw.getFD().sync();
            }
            try { Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING); }
            catch (AtomicMoveNotSupportedException ignored) {
                // Falls back to a plain rename where an atomic move is unsupported.
                if (!temporary.renameTo(destination)) return false;
            }
            // After a successful move the temporary path no longer exists, so the delete in the
            // finally block only removes leftovers from failed attempts.
            return true;
        } catch (IOException | SecurityException ignored) {
            return false;
        } finally { if (temporary != null) temporary.delete(); }
    }

    void remove(long tile) { try { Files.deleteIfExists(file(tile).toPath()); } catch (IOException | SecurityException ignored) { } }

    static final class Entry { final Policy policy; final byte[] jpeg;
        Entry(Policy policy, byte[] jpeg) { this.policy = policy; this.jpeg = jpeg; } }

    static final class Policy {
        final String control, etag, modified, vary; final long expires, received, freshUntil;
        /**
         * Derived in the constructor from the header strings, so they are never serialized.
         */
        final boolean mayStore, mayUseDisconnected; private final boolean needsValidation;
        private Policy(String control, String etag, String modified, String vary, long expires, long received, long freshUntil) {
            this.control = control; this.etag = etag; this.modified = modified; this.vary = vary;
            this.expires = expires; this.received = received; this.freshUntil = freshUntil;
            // Directive names are matched case-insensitively, ignoring any =value part.
            String[] parts = control.toLowerCase(Locale.ROOT).split(",");
            boolean noStore = false, noCache = false, mustRevalidate = false, hasMaxAge = false;
            for (String part : parts) {
                String name = part.split("=", 2)[0].trim();
                noStore |= name.equals("no-store"); noCache |= name.equals("no-cache");
                mustRevalidate |= name.equals("must-revalidate"); hasMaxAge |= name.equals("max-age");
            }
            boolean representationStable = true;
            for (String name : vary.toLowerCase(Locale.ROOT).split(",")) {
                name = name.trim();
                representationStable &= name.isEmpty() || name.equals("accept") || name.equals("user-agent")
                        || name.equals("accept-encoding");
            }
            // Storing needs no no-store, a Vary naming only empty, accept, user-agent or
            // accept-encoding entries, and at least one of max-age, an Expires date, an ETag or a
            // Last-Modified value.
            mayStore = !noStore && representationStable && (hasMaxAge || expires >= 0 || !etag.isEmpty() || !modified.isEmpty());
            // mayUseDisconnected additionally excludes no-cache and must-revalidate.
            needsValidation = noCache; mayUseDisconnected = mayStore && !noCache && !mustRevalidate;
        }
        /**
         * Fresh only between receipt and freshUntil; a clock earlier than received counts as
         * stale.
         */
        boolean fresh(long now) { return mayStore && !needsValidation && now >= received && now < freshUntil; }

        /**
         * Each header missing from the response keeps the previous policy's value, so a reply
         * without an ETag, for instance, keeps the stored one.
         */
        static Policy response(HttpURLConnection connection, Policy previous, long sent, long received) {
            String control = field(connection, "Cache-Control", previous == null ? "" : previous.control);
            String etag = field(connection, "ETag", previous == null ? "" : previous.etag);
            String modified = field(connection, "Last-Modified", previous == null ? "" : previous.modified);
            String vary = field(connection, "Vary", previous == null ? "" : previous.vary);
            long expires = connection.getHeaderFieldDate("Expires", previous == null ? -1 : previous.expires);
            long date = connection.getHeaderFieldDate("Date", received);
            long reportedAge = seconds(field(connection, "Age", "0"));
            // Age is the larger of the receipt-minus-Date gap and the Age header plus the request
            // round trip; with Age: 30, a Date equal to received and 200 ms between sent and
            // received, age is 30200 ms.
            long age = Math.max(Math.max(0L, received - date), Math.max(0, reportedAge) + Math.max(0L, received - sent));
            // Expires minus Date gives the default lifetime, floored at zero.
            long lifetime = Math.max(0L, expires - date);
            boolean seen = false;
            for (String token : control.split(",")) {
                String[] parts = token.trim().split("=", 2);
                if (parts[0].trim().equalsIgnoreCase("max-age")) {
                    long maxAge = parts.length == 2 ? seconds(parts[1].trim().replace("\"", "")) : -1;
                    // max-age replaces that lifetime; a second max-age directive, or one without a
                    // parsable value, yields zero.
                    lifetime = seen ? 0 : Math.max(0, maxAge); seen = true;
                }
            }
            // With max-age=600 and the 30200 ms age above, freshUntil is received plus 569800 ms.
            return new Policy(control, etag, modified, vary, expires, received,
                    received + Math.max(0L, lifetime - age));
        }

        private static String field(HttpURLConnection connection, String name, String fallback) {
            // Multiple Cache-Control or Vary header lines are joined with commas so every
            // directive is seen.
            if (name.equals("Cache-Control") || name.equals("Vary"))
                for (Map.Entry<String, List<String>> row : connection.getHeaderFields().entrySet())
                    if (name.equalsIgnoreCase(row.getKey()) && row.getValue().size() > 1)
                        return String.join(",", row.getValue());
            String value = connection.getHeaderField(name);
            return value != null ? value.trim() : fallback;
        }

        private static long seconds(String value) {
            // Converts a seconds count to milliseconds, clamped to 0..Integer.MAX_VALUE seconds;
            // unparsable text returns -1.
            try { return Math.min(Integer.MAX_VALUE, Math.max(0L, Long.parseLong(value))) * 1000L; }
            catch (NumberFormatException ignored) { return -1; }
        }

        /**
         * Adds If-None-Match and If-Modified-Since only for validators that were present.
         */
        void validate(HttpURLConnection connection) {
            if (!etag.isEmpty()) connection.setRequestProperty("If-None-Match", etag);
            if (!modified.isEmpty()) connection.setRequestProperty("If-Modified-Since", modified);
        }
    }
}
