package ru.calveria.cartography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class At5JobsTest {
    static final int WEST = At5Files.x(50.08), SOUTH = At5Files.y(53.18);

    /** Water with a 2-5 m depth area, a 5 m contour and a 7.5 m sounding, 2 km a side. */
    static byte[] river() {
        int east = WEST + 2000, north = SOUTH + 2000;
        At5Files.Bytes water = new At5Files.Bytes().var(1).path(new int[] {WEST, SOUTH, WEST, north, east, north, east, SOUTH});
        At5Files.Bytes area = new At5Files.Bytes().var(1).path(new int[] {WEST + 200, SOUTH + 200, WEST + 200,
                north - 200, east - 200, north - 200, east - 200, SOUTH + 200}).f64(2).f64(5);
        At5Files.Bytes contour = new At5Files.Bytes().f64(5).path(new int[] {WEST + 300, SOUTH + 1000, east - 300, SOUTH + 1100});
        At5Files.Bytes sounding = new At5Files.Bytes().i32(WEST + 1000).i32(SOUTH + 1500).var(0).f64(7.5);
        return At5Files.vector(new int[] {WEST, SOUTH, east, north}, List.of(
                new At5Files.Type(3, 4, "Waterbody", "Waterbody Topography"),
                new At5Files.Type(3, 0x10C, "Waterbody", "Depth Area"),
                new At5Files.Type(2, 0x28, "Waterbody", "Depth Contours"),
                new At5Files.Type(1, 0x41010, "Waterbody", "Depth Sounding")),
                List.of(water.toByteArray(), area.toByteArray(), contour.toByteArray(), sounding.toByteArray()));
    }

    private static File charts(MapActivity activity) {
        File folder = new File(activity.getExternalFilesDir(null), "charts");
        folder.mkdirs();
        return folder;
    }

    private static void openFromTheMapsPage(MapActivity activity, String title) {
        MapHarness.menu(activity, "Карты");
        android.view.View row = MapHarness.find(activity.library.view, title);
        ((android.view.View) row.getParent().getParent()).performClick();
    }

    private static MapActivity.ChartFrame frame(MapActivity activity) throws IOException {
        return activity.session.read(() -> false, activity.session.bounds, List.of(), null, true, false, 100);
    }

    @Test
    public void aVectorChartIsListedOpenedAndRead() throws Exception {
        MapActivity activity = MapActivityTest.start();
        Files.write(new File(charts(activity), "river.at5").toPath(), river());
        openFromTheMapsPage(activity, "river");
        assertTrue(MapHarness.settle(() -> "river".equals(activity.session.title)));
        MapActivity.ChartFrame frame = frame(activity);
        assertEquals(1, frame.features.layers.get(ChartAppearance.Layer.SHORES).size());
        At5Vector.Feature depths = frame.features.layers.get(ChartAppearance.Layer.DEPTH_RANGES).get(0);
        assertEquals(2.0, frame.features.bands.get(depths).minimum, 0);
        assertEquals(5.0, frame.features.bands.get(depths).maximum, 0);
        assertEquals(5.0, frame.features.layers.get(ChartAppearance.Layer.CONTOURS).get(0).depthM, 0);
        assertEquals(7.5, frame.features.layers.get(ChartAppearance.Layer.SOUNDINGS).get(0).depthM, 0);
        assertTrue(MapHarness.settle(() -> MapHarness.count(MapHarness.draw(activity.chart),
                c -> (c >> 16 & 0xff) - (c & 0xff) > 60) > 2000));
    }

    @Test
    public void aCoastTextureChartShowsItsImageryTiles() throws Exception {
        MapActivity activity = MapActivityTest.start();
        Files.write(new File(charts(activity), "coast.at5").toPath(), At5Files.raster(WEST, SOUTH, 0x07E0));
        openFromTheMapsPage(activity, "coast");
        assertTrue(MapHarness.settle(() -> "coast".equals(activity.session.title)));
        MapActivity.ChartFrame frame = frame(activity);
        assertTrue(frame.satellite);
        assertEquals(1, frame.images.size());
        assertEquals(WEST + 1024, frame.images.get(0).east);
        assertEquals(0xFF00FF00, frame.images.get(0).bitmap.getPixel(10, 10));
        assertTrue(MapHarness.settle(() -> MapHarness.count(MapHarness.draw(activity.chart),
                c -> c == 0xFF00FF00) > 10_000));
    }

    @Test
    public void aLicensedFolderIsRefusedWithoutTheVendorKeyAndOpensBehindIt() throws Exception {
        MapActivity activity = MapActivityTest.start();
        File folder = new File(charts(activity), "licensed");
        folder.mkdirs();
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(256);
        KeyPair vendor = ec.generateKeyPair();
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair device = rsa.generateKeyPair();
        String fingerprint = MapCrypto.hex(MapCrypto.sha256(device.getPublic().getEncoded()));
        Files.write(new File(folder, "license.json").toPath(), license(folder, river(), vendor, device, fingerprint));

        openFromTheMapsPage(activity, "licensed");
        assertTrue(MapHarness.settle(() -> activity.library.status.getText().toString()
                .equals("Карты с лицензией не открываются: в приложении нет ключа издателя")));

        MapCatalog catalog = MapCatalog.open(Files.readAllBytes(new File(folder, "license.json").toPath()),
                vendor.getPublic().getEncoded(), fingerprint, device.getPrivate());
        activity.showAt5(folder, catalog);
        assertTrue(MapHarness.settle(() -> "licensed".equals(activity.session.title)));
        assertNotNull(activity.session.sheets.get(0).parts.get(0).vector);
        assertEquals(1, frame(activity).features.layers.get(ChartAppearance.Layer.SOUNDINGS).size());
    }

    /** Encrypts the chart into the folder as river.at5 and returns its signed licence. */
    static byte[] license(File folder, byte[] chart, KeyPair vendor, KeyPair device, String fingerprint)
            throws Exception {
        byte[] dek = new byte[32];
        byte[] prefix = new byte[4];
        new SecureRandom().nextBytes(dek);
        new SecureRandom().nextBytes(prefix);
        int chunks = (chart.length + 65_535) / 65_536;
        JSONObject entry = new JSONObject().put("name", "river.at5").put("index", 0).put("size", chart.length)
                .put("sha256", MapCrypto.hex(MapCrypto.sha256(chart))).put("chunks", chunks)
                .put("encrypted_size", 8 + chart.length + chunks * 16);
        byte[] core = new JSONObject().put("format", "owned-map-stream/v2").put("package_id", "0123456789abcdef0123456789abcdef")
                .put("map_id", "river").put("version", "1").put("device_serial", fingerprint)
                .put("device_public_sha256", fingerprint).put("algorithm", "AES-256-GCM").put("chunk_size", 65_536)
                .put("nonce_prefix", Base64.getEncoder().encodeToString(prefix)).put("files", new JSONArray().put(entry))
                .toString().getBytes(StandardCharsets.UTF_8);
        byte[] digest = MapCrypto.sha256(core);
        ByteBuffer file = ByteBuffer.allocate(8 + chart.length + chunks * 16).put(new byte[] {79, 77, 65, 80, 50, 13, 10, 0});
        byte[] block = "owned-map-stream-chunk/v2\u0000".getBytes(StandardCharsets.US_ASCII);
        for (int chunk = 0; chunk < chunks; chunk++) {
            int plain = Math.min(65_536, chart.length - chunk * 65_536);
            Cipher seal = Cipher.getInstance("AES/GCM/NoPadding");
            seal.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(dek, "AES"), new GCMParameterSpec(128,
                    ByteBuffer.allocate(12).put(prefix).putInt(0).putInt(chunk).array()));
            seal.updateAAD(ByteBuffer.allocate(block.length + 44).put(block).put(digest).putInt(0).putInt(chunk)
                    .putInt(plain).array());
            file.put(seal.doFinal(chart, chunk * 65_536, plain));
        }
        Files.write(new File(folder, "river.at5").toPath(), file.array());
        Cipher wrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        wrap.init(Cipher.ENCRYPT_MODE, device.getPublic(), new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        byte[] context = "owned-map-android-wrap/v1\u0000".getBytes(StandardCharsets.US_ASCII);
        byte[] wrapped = wrap.doFinal(ByteBuffer.allocate(context.length + 64).put(context).put(digest).put(dek).array());
        byte[] payload = new JSONObject().put("core", Base64.getEncoder().encodeToString(core))
                .put("device_public_sha256", fingerprint).put("wrap", new JSONObject()
                        .put("algorithm", "RSA-OAEP-SHA256-MGF1-SHA1")
                        .put("encrypted_dek", Base64.getEncoder().encodeToString(wrapped)))
                .toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(vendor.getPrivate());
        signer.update(payload);
        return new JSONObject().put("format", "owned-map-android/v1")
                .put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign()))
                .toString().getBytes(StandardCharsets.UTF_8);
    }
}
