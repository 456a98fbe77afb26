/*
 * Downloads, stores and reopens map packages that are encrypted for one device and checked locally
 * before any use. installOrOpen first tries the stored envelope through open. If that fails, it
 * registers the device key, answers a challenge by RSA-unwrapping a nonce, fetches the envelope,
 * decodes it and only then commits the raw bytes with AtomicFile. decode checks the envelope
 * shape, unwraps the AES key and decrypts with AES-GCM, whose associated data binds the header to
 * the device, map and version. It then compares the SHA-256 digest, and unpack cross-checks each
 * ZIP entry against manifest.json and the geographic bounds. The resulting DeviceChart keeps the
 * entry bytes in memory and serves them through resource; open, remove and installOrOpen
 * synchronize on the class.
 */
package ru.calveria.cartography;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A decrypted map that has passed every local check. */
final class DeviceChart {
    /**
     * Every log line under this tag carries the map id, and most also carry the version and device
     * fingerprint.
     */
    private static final String LOG = "EBMapCatalog";

    // Envelope header: magic, RSA-wrapped package key and GCM nonce.
    private static final int HEADER = 4 + 256 + 12;
    // Header plus the single AES-GCM tag.
    private static final int OVERHEAD = HEADER + 16;
    /**
     * Each package must contain all of these names, and besides manifest.json and detail-N entries
     * they are the only names unpack accepts.
     */
    private static final String[] FILES = {
        "map.ebv.gz", "water-mask.bin", "water-base.png",
        "texture.webp", "texture.json"
    };

    final CatalogClient.Area area;
    /**
     * Holds {longitude, latitude}, taken from the manifest and checked to lie inside the map
     * bounds, edges included.
     */
    final double[] center;
    /**
     * Kept in manifest "detail" order, and each tile's bounds lie within the map bounds.
     */
    final List<Tile> tiles;
    /**
     * Maps entry name to raw ZIP entry bytes, so gzip entries stay compressed; manifest.json and
     * skipped detail entries are absent, and retainDetail can shrink it later.
     */
    private final Map<String, byte[]> entries;

    /**
     * Called only by unpack once every check has passed.
     */
    private DeviceChart(CatalogClient.Area area, Map<String, byte[]> entries,
            double[] center, List<Tile> tiles) {
        this.area = area;
        this.entries = entries;
        this.center = center;
        this.tiles = tiles;
    }

    /** Converts a failure into a user-facing message. */
    static String userMessage(IOException cause) {
        // DownloadIssue messages, PendingApproval included, are already meant for the user and
        // pass through unchanged.
        if (cause instanceof DownloadIssue) return cause.getMessage();
        // Walks the whole cause chain because open and installOrOpen wrap low-level failures, for
        // example an UnknownHostException one level below the generic IOException.
        for (Throwable value = cause; value != null; value = value.getCause()) {
            if (value instanceof SocketException
                    || value instanceof UnknownHostException
                    || value instanceof SocketTimeoutException
                    || value instanceof SSLException) {
                return "Не удалось соединиться. Проверьте интернет и попробуйте ещё раз.";
            }
        }
        // Any failure that is neither a DownloadIssue nor network-related gets the generic
        // message.
        return "Не удалось открыть участок. Попробуйте загрузить его снова.";
    }

    /**
     * Each call returns a fresh stream over the same array; a name dropped by retainDetail or by
     * wantedDetail reads as a missing resource.
     */
    InputStream resource(String name) throws IOException {
        byte[] bytes = entries.get(name);
        if (bytes == null) throw new IOException("Карта повреждена. Загрузите её снова.");
        return new ByteArrayInputStream(bytes);
    }

    /** Drops every detail entry that is not in {@code names}. */
    void retainDetail(Set<String> names) {
        // Only names starting with "detail-" can go, so FILES entries always stay; an empty set
        // drops every detail payload while tiles keep their bounds.
        entries.keySet().removeIf(name -> name.startsWith("detail-") && !names.contains(name));
    }

    /**
     * Reflects the current map, so it turns false after retainDetail drops a name.
     */
    boolean hasResource(String name) {
        return entries.containsKey(name);
    }

    /**
     * The version is part of the name, so each version of an area has its own file and AtomicFile
     * backups.
     */
    private static File location(Context context, CatalogClient.Area area) {
        return new File(context.getNoBackupFilesDir(),
                area.id + "-" + area.version + ".ebm1");
    }

    /** True only for a committed encrypted map file or its backup; .new files never count. */
    static boolean installed(Context context, CatalogClient.Area area) {
        // A surviving .bak still counts because AtomicFile.openRead falls back to the backup.
        File value = location(context, area);
        return value.isFile()
                || new File(value.getPath() + ".bak").isFile();
    }

    private static File[] copies(Context context, CatalogClient.Area area) {
        // Matches every version of this id. For id "A", "A-3.ebm1.new" and
        // "A-2.overview3-flat.bak" both match; Pattern.quote keeps the id literal.
        Pattern names = Pattern.compile(Pattern.quote(area.id)
                + "-[0-9]+\\.(?:ebm1|overview[23]-(?:lit|flat))(?:\\.(?:bak|new))?");
        // listFiles returns null when the directory cannot be listed, and the callers below handle
        // that differently.
        return context.getNoBackupFilesDir().listFiles(
                (directory, name) -> names.matcher(name).matches());
    }

    /** Sum of every retained copy of this map, including recoverable backups. */
    static long installedBytes(Context context, CatalogClient.Area area) {
        File[] files = copies(context, area);
        long total = 0;
        // An unlistable directory counts as zero bytes instead of failing.
        if (files != null) for (File file : files) total += file.length();
        return total;
    }

    /** Removes this map and all AtomicFile/overview copies already in private storage. */
    static synchronized void remove(Context context, CatalogClient.Area area)
            throws IOException {
        File[] files = copies(context, area);
        // Unlike installedBytes, an unlistable directory is an error here, so a removal is never
        // reported for files that could not be seen.
        if (files == null) throw new IOException("Хранилище карт недоступно");
        // deleteIfExists tolerates a file that vanished between listing and deletion.
        for (File file : files) Files.deleteIfExists(file.toPath());
    }

    /** Repeats every local decryption and integrity check for a committed package. */
    static synchronized DeviceChart open(Context context, CatalogClient.Area area)
            throws IOException {
        return open(context, area, null);
    }

    /**
     * A null wantedDetail keeps every detail payload; a set keeps only those names but still
     * checks all of them.
     */
    static synchronized DeviceChart open(Context context, CatalogClient.Area area,
            Set<String> wantedDetail) throws IOException {
        try {
            // openRead uses the .bak copy when one exists, so an interrupted write still opens the
            // previous package.
            AtomicFile store = new AtomicFile(location(context, area));
            try (InputStream stored = store.openRead()) {
                AndroidDeviceKey key = AndroidDeviceKey.openOrEnroll();
                // The stored file must be exactly area.bytes plus OVERHEAD long; readEnvelope
                // rejects both short and long files.
                DeviceChart decoded = decode(readEnvelope(stored, area.bytes + OVERHEAD),
                        key.privateKey, key.fingerprint, area, wantedDetail);
                Log.i(LOG, "local-open map=" + area.id
                        + " version=" + area.version
                        + " device_id=" + key.fingerprint);
                return decoded;
            }
        } catch (IOException | GeneralSecurityException | JSONException
                | SecurityException failure) {
            // All failures, SecurityException included, become one IOException with the cause
            // attached, which userMessage later inspects.
            throw new IOException("Не удалось открыть карту. Попробуйте загрузить её снова.",
                    failure);
        }
    }

    /** Opens the installed map, or registers the device and downloads it. */
    static synchronized DeviceChart installOrOpen(Context context, CatalogClient.Area area)
            throws IOException {
        // A local package that fails any check falls through to a fresh download, which then
        // overwrites the stored file.
        if (installed(context, area)) {
            try {
                return open(context, area);
            } catch (IOException corruptLocal) {
                // Fall back to a fresh download.
                Log.i(LOG, "local-check-failed map=" + area.id);
            }
        }

        try {
            AndroidDeviceKey key = AndroidDeviceKey.openOrEnroll();
            // The registration reply is capped at 8192 bytes and must be JSON.
            JSONObject left = json(post("/api/v1/devices/register", new JSONObject()
                    .put("device_id", key.fingerprint)
                    .put("public_key", Base64.encodeToString(
                            key.publicKey, Base64.NO_WRAP))
                    .put("map_id", area.id)
                    .put("version", area.version), 8192, false));
            String left_status = left.getString("status");
            // Statuses outside the three known values are logged as "unknown" and treated as no
            // access.
            String status = "approved".equals(left_status)
                    || "pending".equals(left_status)
                    || "revoked".equals(left_status) ? left_status : "unknown";
            Log.i(LOG, "registration=" + status
                    + " device_id=" + key.fingerprint);
            // A pending request throws PendingApproval so the caller can show its request number.
            if ("pending".equals(status)) {
                throw new PendingApproval(key.fingerprint, area.id);
            }
            // Both revoked and unknown statuses end here with the no-access message.
            if (!"approved".equals(status)) {
                throw new DownloadIssue("Для этой карты пока нет доступа.");
            }

            // The same object is reused for fetch after challenge_id and proof are added to it.
            JSONObject request = new JSONObject()
                    .put("device_id", key.fingerprint)
                    .put("map_id", area.id)
                    .put("version", area.version);
            JSONObject challenge = json(post("/api/v1/maps/challenge",
                    request, 8192, false));
            byte[] key_wrapped;
            try {
                // Base64.decode throws IllegalArgumentException on malformed text, which is turned
                // into an IOException.
                key_wrapped = Base64.decode(challenge.getString("encrypted_nonce"),
                        Base64.DEFAULT);
            } catch (IllegalArgumentException malformed) {
                throw new IOException("Недействительный ответ регистрации", malformed);
            }
            // Recovering the nonce needs the device private key; unwrap also insists on a 256-byte
            // block and 32 bytes of plaintext.
            byte[] proof = unwrap(key.privateKey, key_wrapped);
            try {
                request.put("challenge_id", challenge.getString("challenge_id"))
                        .put("proof", Base64.encodeToString(proof, Base64.NO_WRAP));
            } finally {
                // The decoded nonce bytes are zeroed once they have been put into the request,
                // whether or not the put succeeds.
                Arrays.fill(proof, (byte) 0);
            }
            // The fetch must return exactly area.bytes plus OVERHEAD bytes, the same length open
            // expects later.
            byte[] envelope = post("/api/v1/maps/fetch", request,
                    area.bytes + OVERHEAD, true);
            // Decoding before the write means an envelope that fails any check is never stored.
            DeviceChart chart = decode(envelope, key.privateKey, key.fingerprint, area);
            AtomicFile store = new AtomicFile(location(context, area));
            // Nothing is committed until finishWrite, and the explicit sync forces the bytes to
            // disk before that.
            FileOutputStream output = store.startWrite();
            try {
                output.write(envelope);
                output.getFD().sync();
                store.finishWrite(output);
            } catch (IOException | RuntimeException failure) {
                // failWrite drops the partial file and leaves any previous package in place.
                store.failWrite(output);
                throw failure;
            }
            Log.i(LOG, "installed map=" + area.id
                    + " version=" + area.version
                    + " device_id=" + key.fingerprint);
            return chart;
        } catch (DownloadIssue access) {
            // This catch must come before the IOException catch, since DownloadIssue extends it;
            // the user-facing message then reaches userMessage unwrapped.
            throw access;
        } catch (GeneralSecurityException | JSONException | IOException
                | SecurityException failure) {
            // Other failures get a generic download message, and userMessage may still find a
            // network cause in the chain.
            throw new IOException("Не удалось загрузить карту. Попробуйте ещё раз.", failure);
        }
    }

    private static byte[] post(String path, JSONObject body, int maxBytes,
            boolean binary) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://maps.chartvendor.example" + path).openConnection();
        try {
            // Redirects are not followed, so any 3xx status ends as the generic unavailable issue
            // below.
            connection.setInstanceFollowRedirects(false);
            // Values are milliseconds: 12 s to connect and 45 s for each read.
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(45_000);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            connection.setRequestProperty("Accept",
                    binary ? "application/octet-stream" : "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends the exact body length instead of chunked encoding.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            // 429, 409 and 403 get specific messages and any other non-200 status a generic one;
            // all are DownloadIssue, so they are shown as they are.
            int status = connection.getResponseCode();
            if (status == 429) {
                throw new DownloadIssue(
                        "Повторите загрузку чуть позже.");
            }
            if (status == 409) throw new DownloadIssue("Нажмите «Загрузить» ещё раз.");
            if (status == 403) throw new DownloadIssue("Для этой карты пока нет доступа.");
            if (status != HttpsURLConnection.HTTP_OK) {
                throw new DownloadIssue("Сейчас карта недоступна. Попробуйте позже.");
            }
            String expected = binary ? "application/octet-stream" : "application/json";
            String received = connection.getContentType();
            // Only the media type before ";" is compared, ignoring case, so "application/json;
            // charset=utf-8" passes; a missing header fails.
            if (received == null || !expected.equalsIgnoreCase(
                    received.split(";", 2)[0].trim())) {
                throw new IOException("Сервер вернул неизвестный формат карты");
            }
            int announced = connection.getContentLength();
            // getContentLength gives -1 when unknown. JSON replies only need an announced length
            // within the cap, but a binary reply must announce exactly maxBytes: for a 1000-byte
            // envelope, an announced 999 is rejected.
            if (announced > maxBytes || (binary && announced >= 0 && announced != maxBytes)) {
                throw new IOException("Размер ответа карты не совпадает");
            }
            try (InputStream input = connection.getInputStream()) {
                // Binary replies are read to an exact length and JSON replies up to the cap.
                return binary ? readEnvelope(input, maxBytes) : read(input, maxBytes);
            }
        } finally {
            // Disconnects on both success and failure.
            connection.disconnect();
        }
    }

    private static JSONObject json(byte[] bytes) throws JSONException {
        // Malformed JSON throws JSONException, which every caller wraps.
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    private static byte[] readEnvelope(InputStream input, int length) throws IOException {
        byte[] result = new byte[length];
        // readFully throws EOFException when the stream ends early.
        new DataInputStream(input).readFully(result);
        // One byte past the expected length is enough to fail, for example an 11-byte stream when
        // 10 were expected.
        if (input.read() != -1) throw new IOException("Лишние данные карты");
        return result;
    }

    private static byte[] read(InputStream input, int limit) throws IOException {
        // Starts with at most 64 KiB of capacity and grows as needed.
        ByteArrayOutputStream output = new ByteArrayOutputStream(
                Math.min(65_536, limit));
        byte[] buffer = new byte[16_384];
        while (true) {
            int count = input.read(buffer);
            if (count == -1) return output.toByteArray();
            // The limit is checked before each write: with a 20000-byte limit and 16384 bytes
            // already read, a 4000-byte read exceeds the remaining 3616 and fails.
            if (count > limit - output.size()) {
                throw new IOException("Превышен размер данных карты");
            }
            output.write(buffer, 0, count);
        }
    }

    private static byte[] unwrap(PrivateKey key, byte[] wrapped)
            throws GeneralSecurityException {
        // 256 bytes is one 2048-bit RSA block, the same size as the wrapped-key slot in the
        // envelope header.
        if (wrapped.length != 256) throw new GeneralSecurityException(
                "Неверная длина RSA блока");
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        // OAEP here uses SHA-256 as the digest and SHA-1 inside MGF1; decryption succeeds only
        // when the wrapping used these same parameters.
        cipher.init(Cipher.DECRYPT_MODE, key, new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        byte[] result = cipher.doFinal(wrapped);
        // Anything other than a 32-byte AES-256 key is zeroed and rejected.
        if (result.length != 32) {
            Arrays.fill(result, (byte) 0);
            throw new GeneralSecurityException("Неверная длина ключа карты");
        }
        return result;
    }

    /** Verifies header, device AAD, SHA-256, ZIP and geographic bounds before storage. */
    static DeviceChart decode(byte[] envelope, PrivateKey key,
            String deviceId, CatalogClient.Area area)
            throws IOException, GeneralSecurityException, JSONException {
        return decode(envelope, key, deviceId, area, null);
    }

    /** When {@code wantedDetail} is non-null, only those detail entries keep their
     * payload; when it is null every entry is kept. */
    private static DeviceChart decode(byte[] envelope, PrivateKey key, String deviceId,
            CatalogClient.Area area, Set<String> wantedDetail)
            throws IOException, GeneralSecurityException, JSONException {
        // Length and the "EBM1" magic are checked before any cryptographic work.
        if (envelope.length != area.bytes + OVERHEAD
                || envelope[0] != 'E' || envelope[1] != 'B'
                || envelope[2] != 'M' || envelope[3] != '1') {
            throw new IOException("Неполный или неизвестный пакет карты");
        }
        // Bytes 4 to 259 hold the RSA-wrapped package key.
        byte[] wrapped = Arrays.copyOfRange(envelope, 4, 4 + 256);
        byte[] packageKey = unwrap(key, wrapped);
        byte[] package_;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128-bit tag, with the 12-byte nonce read at offset 260.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(packageKey, "AES"),
                    new GCMParameterSpec(128, envelope, 4 + 256, 12));
            // The whole header is authenticated, so a changed magic, wrapped key or nonce fails
            // the tag.
            cipher.updateAAD(envelope, 0, HEADER);
            // For device F, map A and version 3 this adds "\nF\nA\n3", so an envelope made for
            // another device, map or version fails even with the right key.
            cipher.updateAAD(("\n" + deviceId + "\n" + area.id
                    + "\n" + area.version).getBytes(StandardCharsets.UTF_8));
            // A tag mismatch throws AEADBadTagException; on success the plaintext is envelope
            // length minus HEADER minus 16 bytes, which should equal area.bytes.
            package_ = cipher.doFinal(envelope, HEADER, envelope.length - HEADER);
        } finally {
            // The package key is zeroed whether or not decryption succeeds.
            Arrays.fill(packageKey, (byte) 0);
        }
        try {
            // The digest text is compared case-sensitively with the catalog value.
            if (package_.length != area.bytes
                    || !area.sha256.equals(MapCrypto.hex(MapCrypto.sha256(package_)))) {
                throw new IOException("Контрольная сумма карты не совпала");
            }
            return unpack(package_, area, wantedDetail);
        } finally {
            // The entries kept by unpack are separate arrays copied out of the ZIP stream, so
            // zeroing the plaintext leaves them intact.
            Arrays.fill(package_, (byte) 0);
        }
    }

    private static DeviceChart unpack(byte[] package_, CatalogClient.Area area,
            Set<String> wantedDetail)
            throws IOException, JSONException, GeneralSecurityException {
        Map<String, byte[]> resources = new HashMap<>();
        Map<String, String> hashes = new HashMap<>();
        // Covers every entry, manifest included, and doubles as the duplicate-name check.
        Map<String, Integer> lengths = new HashMap<>();
        Map<String, byte[]> detailHeads = new HashMap<>();
        // Remaining budget: the uncompressed ZIP output may never exceed the package size.
        int total = area.bytes;
        try (ZipInputStream input = new ZipInputStream(
                new ByteArrayInputStream(package_))) {
            while (true) {
                ZipEntry entry = input.getNextEntry();
                if (entry == null) break;
                String name = entry.getName();
                // Rejects repeated names, more than 260 entries, directories and unknown names;
                // detail names need 1 to 3 digits, so "detail-0012.ebv.gz" fails.
                if (lengths.containsKey(name) || lengths.size() >= 260
                        || entry.isDirectory()
                        || (!Arrays.asList(FILES).contains(name)
                        && !"manifest.json".equals(name)
                        && !name.matches("detail-[0-9]{1,3}\\.ebv\\.gz"))) {
                    throw new IOException("Неожиданная запись пакета");
                }
                // The manifest is capped at 96 KiB or at the remaining budget, whichever is
                // smaller.
                int limit = "manifest.json".equals(name)
                        ? Math.min(total, 96 * 1024) : total;
                byte[] data = read(input, limit);
                total -= data.length;
                lengths.put(name, data.length);
                if (!name.equals("manifest.json")) {
                    // The manifest is not hashed because it is what declares the other entries.
                    hashes.put(name, MapCrypto.hex(MapCrypto.sha256(data)));
                }
                // Detail entries outside the wanted set keep only their 36-byte header
                // for the bounds check; their payload is not retained.
                if (name.startsWith("detail-")
                        && wantedDetail != null && !wantedDetail.contains(name)) {
                    // Only the first 36 bytes are decompressed: a 4-byte magic and four 8-byte
                    // doubles; a shorter stream fails with EOFException.
                    try (DataInputStream parser = new DataInputStream(
                            new GZIPInputStream(new ByteArrayInputStream(data)))) {
                        byte[] head = new byte[36];
                        parser.readFully(head);
                        detailHeads.put(name, head);
                    }
                    // The length and hash of a skipped entry are already recorded, so the manifest
                    // checks still cover it.
                    continue;
                }
                resources.put(name, data);
            }
        }

        // Removing the manifest keeps it out of the entries that resource serves.
        byte[] manifestBytes = resources.remove("manifest.json");
        if (manifestBytes == null) throw new IOException("В пакете не хватает данных карты");
        JSONObject manifest = json(manifestBytes);
        if (!"calveria-map/v1".equals(manifest.getString("format"))
                || !area.id.equals(manifest.getString("id"))
                || manifest.getInt("version") != area.version) {
            throw new IOException("Неизвестный участок карты");
        }
        JSONObject declared = manifest.getJSONObject("files");
        // Counts non-manifest entries only, matching the hashes map.
        if (declared.length() != hashes.size()) {
            throw new IOException("Неверный список ресурсов");
        }
        // FILES names never start with "detail-", so they are always in resources when they were
        // packaged.
        for (String name : FILES) {
            if (!resources.containsKey(name)) {
                throw new IOException("В пакете не хватает данных карты");
            }
        }
        // Equal counts plus a manifest record for every packaged name make both
        // name sets identical.
        for (String name : hashes.keySet()) {
            // getJSONObject throws JSONException when the manifest has no record for a packaged
            // name.
            JSONObject receipt = declared.getJSONObject(name);
            if (receipt.getInt("bytes") != lengths.get(name)
                    || !hashes.get(name).equals(receipt.getString("sha256"))) {
                throw new IOException("Ресурс карты не прошёл проверку");
            }
        }

        // The bounds in the map.ebv.gz header must equal the manifest bounds exactly.
        double[] bounds = validateBounds(manifest.getJSONArray("bounds"),
                resources.get("map.ebv.gz"));
        JSONArray centerJson = manifest.getJSONArray("center");
        double longitude = centerJson.getDouble(0), latitude = centerJson.getDouble(1);
        // The negated comparisons make a NaN coordinate fail as well.
        if (!(bounds[0] <= longitude && longitude <= bounds[2])
                || !(bounds[1] <= latitude && latitude <= bounds[3])) {
            throw new IOException("Неверный центр карты");
        }

        List<Tile> tiles = new ArrayList<>();
        // Seeded with FILES so that a detail item naming one of them, or naming the same tile
        // twice, is rejected.
        Set<String> names = new HashSet<>(Arrays.asList(FILES));
        JSONArray detail = manifest.optJSONArray("detail");
        if (detail != null) {
            for (int i = 0; i < detail.length(); i++) {
                JSONObject item = detail.getJSONObject(i);
                String name = item.getString("name");
                if (!names.add(name) || !hashes.containsKey(name)) {
                    throw new IOException("Неверная сетка карты");
                }
                double[] tileBounds;
                // Skipped tiles are checked against their saved header and the rest against their
                // full entry.
                if (detailHeads.containsKey(name)) {
                    try (DataInputStream parser = new DataInputStream(
                            new ByteArrayInputStream(detailHeads.get(name)))) {
                        tileBounds = readBounds(item.getJSONArray("bounds"), parser);
                    }
                } else {
                    tileBounds = validateBounds(item.getJSONArray("bounds"),
                            resources.get(name));
                }
                // A tile may share edges with the map but may not extend past any of them.
                if (tileBounds[0] < bounds[0] || tileBounds[1] < bounds[1]
                        || tileBounds[2] > bounds[2] || tileBounds[3] > bounds[3]) {
                    throw new IOException("Плитка за пределами карты");
                }
                tiles.add(new Tile(name, tileBounds));
            }
        }
        // For a package with the five FILES plus detail-1 and detail-2 whose manifest lists only
        // detail-1, this compares 6 with 7 and fails.
        if (names.size() != hashes.size()) {
            throw new IOException("Ресурс не указан в карте");
        }
        return new DeviceChart(area, resources,
                new double[] {longitude, latitude}, tiles);
    }

    private static double[] validateBounds(JSONArray config, byte[] geodata)
            throws IOException, JSONException {
        // Only the header is read, so the rest of the gzip stream is never decompressed here.
        try (DataInputStream input = new DataInputStream(
                new GZIPInputStream(new ByteArrayInputStream(geodata)))) {
            return readBounds(config, input);
        }
    }

    private static double[] readBounds(JSONArray config, DataInputStream input)
            throws IOException, JSONException {
        if (config.length() != 4) throw new IOException("Неверные границы карты");
        double[] values = new double[4];
        // "EBV1" magic.
        if (input.readInt() != 0x45425631) {
            throw new IOException("Неизвестный формат геоданных");
        }
        // Each of the four values must equal the big-endian double in the stream exactly; the
        // check below fixes the order as west, south, east, north.
        for (int i = 0; i < 4; i++) {
            values[i] = config.getDouble(i);
            if (values[i] != input.readDouble()) {
                throw new IOException("Границы карты не совпали");
            }
        }
        // West must be below east and south below north, within the longitude and latitude limits;
        // [30, 59, 31, 60] passes, [31, 59, 30, 60] fails.
        if (!(values[0] >= -180 && values[2] <= 180 && values[0] < values[2]
                && values[1] > -85.1 && values[3] < 85.1 && values[1] < values[3])) {
            throw new IOException("Неверные границы карты");
        }
        return values;
    }

    /**
     * Its message is meant for the user, so userMessage returns it unchanged, and installOrOpen
     * rethrows it without wrapping.
     */
    private static class DownloadIssue extends IOException {
        DownloadIssue(String message) {
            super(message);
        }
    }

    /** Carries a short request number derived from the device fingerprint and map id. */
    static final class PendingApproval extends DownloadIssue {
        /**
         * Formatted as three groups of four uppercase hex characters.
         */
        final String requestNumber;

        PendingApproval(String deviceId, String mapId) throws GeneralSecurityException {
            super("Заявка на этот участок отправлена. Передайте её номер владельцу карт. "
                    + "После одобрения нажмите «Повторить».");
            // Fingerprint and map id joined by a newline; the same device and map always give the
            // same number.
            byte[] material = (deviceId + "\n" + mapId)
                    .getBytes(StandardCharsets.US_ASCII);
            // Keeps the first 12 hex characters, so a digest starting "0a1b2c3d4e5f" gives
            // "0A1B-2C3D-4E5F".
            String text = MapCrypto.hex(MapCrypto.sha256(material))
                    .substring(0, 12).toUpperCase(Locale.ROOT);
            requestNumber = text.substring(0, 4) + "-" + text.substring(4, 8)
                    + "-" + text.substring(8);
        }
    }

    /**
     * Holds a detail entry's name and the bounds confirmed against both the manifest and the entry
     * header.
     */
    static final class Tile {
        final String name;
        final double[] bounds;

        Tile(String name, double[] bounds) {
            this.name = name;
            this.bounds = bounds;
        }
    }
}
