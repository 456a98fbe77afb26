/*
 * Loads a signed, device-bound map license and decrypts byte ranges of the encrypted map files it
 * lists. open checks an ECDSA signature over the payload, matches the device fingerprint, strictly
 * validates the core header and file list, and unwraps the AES data key with the device's RSA
 * private key, tying it to the SHA-256 of the core. readRange then finds the GCM chunks that cover
 * a request, decrypts each through MapCrypto.decryptBlock and copies out the wanted slice. The
 * key, nonce prefix and core digest are shared by every read, and close wipes the key so that
 * later reads fail.
 */
package ru.calveria.cartography;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from open, so every one holds a header that passed validation and a key that
 * was unwrapped successfully.
 */
final class MapCatalog
implements AutoCloseable {
    /**
     * Plaintext bytes per chunk, and the only chunk_size a header may declare; on disk each chunk
     * takes CHUNK + TAG bytes, apart from a shorter last one.
     */
    private static final int CHUNK = 65536;
    private static final String CORE_FORMAT = "owned-map-stream/v2";
    private static final String FORMAT = "owned-map-android/v1";
    /**
     * Bytes before the first chunk, equal to the length of MAGIC, which readRange compares on each
     * call.
     */
    private static final long FILE_HEADER = 8L;
    private static final int TAG = 16;
    static final int MAX_LICENSE = 262144;
    private static final byte[] MAGIC = new byte[]{79, 77, 65, 80, 50, 13, 10, 0};
    private static final long MAX_FILE_SIZE = 0x200000000L;
    final String mapId;
    final String version;
    final Map<String, Entry> files;
    /**
     * SHA-256 of the raw core bytes; it is bound into the key-unwrap context and into every
     * chunk's associated data.
     */
    private final byte[] digest;
    private final byte[] prefix;
    /**
     * Unwrapped data key, zeroed by close.
     */
    private final byte[] key;
    private boolean closed;

    private MapCatalog(String mapId, String version, Map<String, Entry> files, byte[] digest, byte[] prefix, byte[] key) {
        this.mapId = mapId;
        this.version = version;
        this.files = Collections.unmodifiableMap(files);
        this.digest = digest;
        this.prefix = prefix;
        this.key = key;
    }

    static MapCatalog open(byte[] bytes, byte[] packageKey, AndroidDeviceKey device) throws GeneralSecurityException, JSONException, IOException {
        return MapCatalog.open(bytes, packageKey, device.fingerprint, device.privateKey);
    }

    static MapCatalog open(byte[] bytes, byte[] packageKey, String deviceFingerprint, PrivateKey privateKey) throws GeneralSecurityException, JSONException, IOException {
        // Size is checked before any parsing, so empty or oversized input never reaches the JSON
        // parser.
        if (bytes.length == 0 || bytes.length > 262144) {
            throw new IOException("Недопустимый размер лицензии");
        }
        JSONObject container = MapCatalog.json(bytes, "format", "payload", "signature");
        if (!FORMAT.equals(container.getString("format"))) {
            throw new IOException("Формат лицензии не поддерживается");
        }
        byte[] payload = MapCatalog.base64(container, "payload", -1);
        // The signature covers the exact payload bytes, and it is checked before the payload is
        // parsed, so no unsigned content is interpreted.
        MapCrypto.verify(packageKey, payload, MapCatalog.base64(container, "signature", -1));

        JSONObject wrapper = MapCatalog.json(payload, "core", "device_public_sha256", "wrap");
        if (!deviceFingerprint.equals(wrapper.getString("device_public_sha256"))) {
            throw new GeneralSecurityException("Лицензия выдана для другого устройства");
        }

        byte[] coreBytes = MapCatalog.base64(wrapper, "core", -1);
        // Hashing the exact base64-decoded core bytes means that any change to the core alters the
        // unwrap context and the AAD of every chunk.
        byte[] fingerprint = MapCrypto.sha256(coreBytes);
        JSONObject header = MapCatalog.json(coreBytes, "format", "package_id", "map_id", "version", "device_serial", "device_public_sha256", "algorithm", "chunk_size", "nonce_prefix", "files");
        // The device fingerprint must match both the wrapper and the core's device_serial, and the
        // other checks pin the format, the chunk size and the cipher.
        if (!CORE_FORMAT.equals(header.getString("format")) || MapCatalog.integer(header, "chunk_size") != (long) CHUNK || !"AES-256-GCM".equals(header.getString("algorithm")) || !header.getString("package_id").matches("[0-9a-f]{32}") || !deviceFingerprint.equals(header.getString("device_serial")) || !header.getString("device_public_sha256").matches("[0-9a-f]{64}")) {
            throw new IOException("Неверный заголовок карты");
        }
        String mapId = MapCatalog.identity(header.getString("map_id"));
        String version = MapCatalog.identity(header.getString("version"));
        // The prefix must be exactly 4 bytes, because decryptBlock adds the file and chunk ints to
        // build a 12-byte GCM nonce.
        byte[] prefix = MapCatalog.base64(header, "nonce_prefix", 4);
        Map<String, Entry> files = MapCatalog.entries(header.getJSONArray("files"));

        JSONObject wrap = wrapper.getJSONObject("wrap");
        MapCatalog.fields(wrap, "algorithm", "encrypted_dek");
        if (!"RSA-OAEP-SHA256-MGF1-SHA1".equals(wrap.getString("algorithm"))) {
            throw new IOException("Формат ключа не поддерживается");
        }
        // The key is accepted only if the decrypted block begins with the wrap label followed by
        // this core's digest.
        byte[] dek = MapCrypto.unwrap(privateKey, MapCatalog.base64(wrap, "encrypted_dek", 256), fingerprint);
        return new MapCatalog(mapId, version, files, fingerprint, prefix, dek);
    }

    private static Map<String, Entry> entries(JSONArray array) throws JSONException, IOException {
        if (array.length() < 1 || array.length() > 1024) {
            throw new IOException("Недопустимое число файлов карты");
        }
        LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>();
        for (int expected = 0; expected < array.length(); ++expected) {
            JSONObject item = array.getJSONObject(expected);
            MapCatalog.fields(item, "name", "index", "size", "sha256", "chunks", "encrypted_size");
            String name = item.getString("name");
            long size = MapCatalog.integer(item, "size");
            long cipherSize = MapCatalog.integer(item, "encrypted_size");
            // Ceiling division gives the chunk count; for example, size 100000 yields (100000 +
            // 65535) / 65536 = 2 chunks.
            long chunks = (size + (long) CHUNK - 1L) / (long) CHUNK;
            // For size 100000 the stored size must be 8 + 100000 + 2 * 16 = 100040. Each index
            // must equal the array position, and because put runs last it also rejects a duplicate
            // name; the map keeps the listed order.
            if (!name.matches("[A-Za-z0-9_.-]{1,120}\\.at5") || name.equals("..at5") || size < 44L || size > MAX_FILE_SIZE || MapCatalog.integer(item, "index") != (long) expected || MapCatalog.integer(item, "chunks") != chunks || cipherSize != FILE_HEADER + size + chunks * 16L || !item.getString("sha256").matches("[0-9a-f]{64}") || entries.put(name, new Entry(name, expected, size, cipherSize)) != null) {
                throw new IOException("Неверная запись файла карты");
            }
        }
        return entries;
    }

    synchronized byte[] readRange(FileChannel channel, String name, long position, int requested) throws GeneralSecurityException, IOException {
        Entry entry = this.files.get(name);
        // position == size is allowed and yields an empty array, while a request is capped at
        // 0x100000 bytes.
        if (this.closed || entry == null || position < 0L || position > entry.size || requested < 0 || requested > 0x100000) {
            throw new IOException("Запрошен недопустимый диапазон карты");
        }
        // The file on disk is checked against the license size and the magic on every call, not
        // only once.
        if (channel.size() != entry.encryptedSize || !Arrays.equals(MapCatalog.read(channel, 0L, MAGIC.length), MAGIC)) {
            throw new IOException("Заголовок или размер файла не совпадает с лицензией");
        }

        // Reads are clipped at the end of the file, so a request that runs past the end returns
        // fewer bytes than asked for.
        int length = (int) Math.min((long) requested, entry.size - position);
        byte[] output = new byte[length];
        int written = 0;
        while (written < length) {
            // Trace for size 100000, position 70000 and requested 10000: index 1, offset 4464,
            // plainLength 34464, encryptedPosition 8 + 65552 = 65560, take min(10000, 30000) =
            // 10000.
            int index = (int) (position / (long) CHUNK);
            int offset = (int) (position % (long) CHUNK);
            int plainLength = (int) Math.min((long) CHUNK, entry.size - (long) index * (long) CHUNK);
            // Every stored chunk carries its GCM tag after the ciphertext.
            long encryptedPosition = FILE_HEADER + (long) index * (long) (CHUNK + TAG);
            // The whole chunk is always read and authenticated, even when only part of it is
            // needed.
            byte[] encrypted = MapCatalog.read(channel, encryptedPosition, plainLength + TAG);
            byte[] plain = MapCrypto.decryptBlock(this.key, this.prefix, this.digest, entry.index, index, plainLength, encrypted);
            int take = Math.min(length - written, plain.length - offset);
            System.arraycopy(plain, offset, output, written, take);
            // The decrypted chunk is wiped once its slice has been copied out.
            Arrays.fill(plain, (byte) 0);
            written += take;
            position += (long) take;
        }
        return output;
    }

    private static byte[] read(FileChannel channel, long position, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            // Positional reads leave the channel position alone; a read that returns 0 or -1
            // before the buffer is full counts as truncation.
            if (channel.read(buffer, position + (long) buffer.position()) > 0) continue;
            throw new EOFException("Неполный блок файла карты");
        }
        return buffer.array();
    }

    private static long integer(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        // Only whole-number JSON values are accepted, so a decimal or a quoted number is rejected.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new JSONException("Неверное число " + name);
        }
        return ((Number)value).longValue();
    }

    private static String identity(String value) throws IOException {
        if (!value.matches("[A-Za-z0-9_.-]{1,128}")) {
            throw new IOException("Неверный идентификатор карты");
        }
        return value;
    }

    private static JSONObject json(byte[] bytes, String ... names) throws JSONException {
        JSONObject object = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        MapCatalog.fields(object, names);
        return object;
    }

    private static void fields(JSONObject object, String ... names) throws JSONException {
        // Together with the presence loop, this requires exactly the named fields with no extra or
        // null ones.
        if (object.length() != names.length) {
            throw new JSONException("Неверное число полей лицензии");
        }
        for (String name : names) {
            if (object.has(name) && !object.isNull(name)) continue;
            throw new JSONException("Отсутствует поле " + name);
        }
    }

    private static byte[] base64(JSONObject object, String name, int size) throws JSONException, IOException {
        String value = object.getString(name);
        try {
            byte[] decoded = Base64.getDecoder().decode(value);
            // The round-trip check rejects any non-canonical base64, and a size of -1 skips the
            // length check.
            if (size >= 0 && decoded.length != size || !Base64.getEncoder().encodeToString(decoded).equals(value)) {
                throw new IOException("Неверный размер или кодировка поля " + name);
            }
            return decoded;
        }
        catch (IllegalArgumentException error) {
            throw new IOException("Неверная кодировка поля " + name, error);
        }
    }

    @Override
    public synchronized void close() {
        // Shares the monitor with readRange, so the key is never wiped while a read is in
        // progress.
        Arrays.fill(this.key, (byte)0);
        this.closed = true;
    }

    /**
     * One validated file record: index is used in the chunk nonce and AAD, size bounds reads, and
     * encryptedSize must equal the channel size.
     */
    static final class Entry {
        final String name;
        final int index;
        final long size;
        final long encryptedSize;

        Entry(String name, int index, long size, long encryptedSize) {
            this.name = name;
            this.index = index;
            this.size = size;
            this.encryptedSize = encryptedSize;
        }
    }
}
