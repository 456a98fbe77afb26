/*
 * Tests for the AT5 readers against files built by At5Files and At5JobsTest. They cover refusal of
 * damaged or foreign files, feature selection by viewport, decoding of CoastTexture tiles and the
 * tying of tiles to their chart, and licence opening through MapCatalog with decryption through
 * ChartSource. An in-memory Source adapts byte arrays so that At5Vector and At5Raster read them as
 * they would read a file.
 */
package ru.calveria.cartography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class At5ReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads beyond the array are zero-padded by Arrays.copyOfRange, not refused, and offsets are
     * cast to int, so this only suits small test arrays.
     */
    static At5Vector.Source source(byte[] data) {
        return new At5Vector.Source() {
            @Override public long size() { return data.length; }
            @Override public byte[] read(long offset, int length) {
                return Arrays.copyOfRange(data, (int) offset, (int) offset + length);
            }
        };
    }

    private static KeyPair pair(String algorithm, int size) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(size);
        return generator.generateKeyPair();
    }

    /**
     * Flipping the lowest bit of the first byte breaks the magic. Dropping the last byte leaves
     * the stored body size one larger than the data. A valid vector chart is still refused by the
     * raster reader because it lacks a CoastTexture type.
     */
    @Test
    public void filesThatAreNotWholeAt5ChartsAreRefused() throws Exception {
        byte[] river = At5JobsTest.river();
        byte[] foreign = river.clone();
        foreign[0] ^= 1;
        assertEquals("Expected an AT5 v12.0 file",
                assertThrows(IOException.class, () -> new At5Vector(source(foreign))).getMessage());
        assertEquals("AT5 body size does not match the file", assertThrows(IOException.class,
                () -> new At5Vector(source(Arrays.copyOf(river, river.length - 1)))).getMessage());
        assertFalse(At5Raster.isRaster(source(river)));
        assertEquals("Expected one CoastTexture imagery type",
                assertThrows(IOException.class, () -> new At5Raster(source(river))).getMessage());
    }

    @Test
    public void unsupportedTypesAreCountedAndTheViewportChoosesFeatures() throws Exception {
        int west = At5JobsTest.WEST, south = At5JobsTest.SOUTH;
        // The first type uses flags 0x99 and its group is a single zero byte. It is expected to be
        // counted in unsupportedGroups, not turned into a feature, which leaves only the 3.5 m
        // sounding.
        byte[] chart = At5Files.vector(new int[] {west, south, west + 2000, south + 2000}, List.of(
                new At5Files.Type(2, 0x99, "Waterbody", "Odd Lines"),
                new At5Files.Type(1, 0x41010, "Waterbody", "Depth Sounding")), List.of(
                new At5Files.Bytes().u8(0).toByteArray(),
                new At5Files.Bytes().i32(west + 100).i32(south + 100).var(0).f64(3.5).toByteArray()));
        At5Vector vector = new At5Vector(source(chart));
        double[] bounds = vector.bounds();
        List<At5Vector.Feature> found = new ArrayList<>();
        vector.read(bounds[0], bounds[1], bounds[2], bounds[3], found::add);
        assertEquals(1, found.size());
        assertEquals(3.5, found.get(0).depthM, 0);
        assertEquals(1, vector.unsupportedGroups());
        found.clear();
        // A viewport wholly east of the chart yields nothing, while a viewport with west greater
        // than east is rejected outright.
        vector.read(bounds[2] + 0.01, bounds[1], bounds[2] + 0.02, bounds[3], found::add);
        assertTrue(found.isEmpty());
        assertEquals("Invalid AT5 viewport", assertThrows(IOException.class,
                () -> vector.read(bounds[2], bounds[1], bounds[0], bounds[3], found::add)).getMessage());
    }

    @Test
    public void coastTextureTilesDecodeTheirBlocksAndBelongToTheirChart() throws Exception {
        // Both charts have the same extent and differ only in colour, so the final assertion can
        // only pass if tiles are tied to the chart object that produced them, not to matching
        // coordinates.
        At5Raster red = new At5Raster(source(At5Files.raster(At5JobsTest.WEST, At5JobsTest.SOUTH, 0xF800)));
        At5Raster other = new At5Raster(source(At5Files.raster(At5JobsTest.WEST, At5JobsTest.SOUTH, 0x001F)));
        assertEquals(4.0, red.metresPerPixel(), 0);
        int[] box = red.bounds();
        List<At5Raster.Tile> tiles = red.tiles(box[0], box[1], box[2], box[3]);
        assertEquals(1, tiles.size());
        int[] argb = red.readArgb(tiles.get(0));
        assertEquals(256 * 256, argb.length);
        // 0xF800 is pure red in RGB565, which must expand to opaque 0xFFFF0000 for all 65536
        // pixels.
        assertTrue(Arrays.stream(argb).allMatch(pixel -> pixel == 0xFFFF0000));
        assertTrue(red.tiles(box[2] + 10, box[1], box[2] + 20, box[3]).isEmpty());
        assertEquals("CoastTexture tile belongs to another chart",
                assertThrows(IOException.class, () -> other.readArgb(tiles.get(0))).getMessage());
    }

    @Test
    public void licencesBindTheVendorTheDeviceAndEveryBlock() throws Exception {
        KeyPair vendor = pair("EC", 256);
        KeyPair device = pair("RSA", 2048);
        String fingerprint = MapCrypto.hex(MapCrypto.sha256(device.getPublic().getEncoded()));
        File charts = folder.newFolder();
        byte[] license = At5JobsTest.license(charts, At5JobsTest.river(), vendor, device, fingerprint);
        // A licence checked against a freshly generated vendor key must fail its signature check.
        // A fingerprint whose first character is changed to 0 must fail with the other-device
        // message.
        assertThrows(GeneralSecurityException.class, () -> MapCatalog.open(license,
                pair("EC", 256).getPublic().getEncoded(), fingerprint, device.getPrivate()));
        assertEquals("Лицензия выдана для другого устройства", assertThrows(GeneralSecurityException.class,
                () -> MapCatalog.open(license, vendor.getPublic().getEncoded(), "0" + fingerprint.substring(1),
                        device.getPrivate())).getMessage());
        MapCatalog catalog = MapCatalog.open(license, vendor.getPublic().getEncoded(), fingerprint, device.getPrivate());
        MapCatalog.Entry entry = catalog.files.get("river.at5");
        File file = new File(charts, "river.at5");
        try (FileChannel channel = FileChannel.open(file.toPath())) {
            ChartSource plain = new ChartSource(channel, catalog, entry);
            // The decrypted source reports the plaintext size from the catalogue entry, not the
            // ciphertext size, and all four river features can be read through it.
            assertEquals(entry.size, plain.size());
            At5Vector vector = new At5Vector(plain);
            double[] bounds = vector.bounds();
            List<At5Vector.Feature> found = new ArrayList<>();
            vector.read(bounds[0], bounds[1], bounds[2], bounds[3], found::add);
            assertEquals(4, found.size());
            // Reading 4 bytes at size − 2 crosses the end of the plaintext, so it must fail with
            // EOFException instead of returning short data.
            assertThrows(EOFException.class, () -> plain.read(entry.size - 2, 4));
        }
        byte[] tampered = Files.readAllBytes(file.toPath());
        // The encrypted file starts with an 8-byte magic, so byte 20 falls inside the first
        // chunk's ciphertext. Its GCM tag check then fails on the first read.
        tampered[20] ^= 1;
        Files.write(file.toPath(), tampered, StandardOpenOption.TRUNCATE_EXISTING);
        try (FileChannel channel = FileChannel.open(file.toPath())) {
            assertEquals("Блок AT5 не прошёл проверку", assertThrows(IOException.class,
                    () -> new ChartSource(channel, catalog, entry).read(0, 44)).getMessage());
        }
    }
}
