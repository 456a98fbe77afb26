/*
 * Exercises the maps page and the downloads dialog, and builds an encrypted map package in memory
 * to check that a decoded package is shown on the chart. Both UI tests place zero-filled files
 * named like installed charts in the no-backup directory. They then walk the menu with MapHarness
 * and use settle to wait for texts that appear only after background work. sealed zips a package
 * whose manifest lists SHA-256 receipts, seals it with AES-GCM under an RSA-wrapped key and hands
 * the envelope to DeviceChart.decode. The last test passes two such charts to showDevice.
 */
package ru.calveria.cartography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
import org.robolectric.shadows.ShadowDialog;

/** The downloads test needs the HTTPS stand-ins (stubs/run) for the catalog service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LibraryJobsTest {
    /**
     * The imagery credit line the offer must show next to the photo view and must drop after
     * switching to depths.
     */
    private static final String CREDIT = "Esri, Vantor, Earthstar Geographics, and the GIS User Community";
    /**
     * The status text these tests expect whenever an installed copy cannot be opened, which
     * includes the zero-filled copies written below.
     */
    private static final String REFUSED = "Не удалось открыть участок. Попробуйте загрузить его снова.";

    /**
     * Writes 1000 zero bytes under the given file name so the app sees an installed copy; the
     * lists are expected to label that size 1.0 kB.
     */
    private static void installedCopy(MapActivity activity, String name) throws Exception {
        Files.write(new File(activity.getNoBackupFilesDir(), name).toPath(), new byte[1000]);
    }

    @Test
    public void theMapsPageListsChartsOpensThemAndStopsAtTheDeviceKey() throws Exception {
        MapActivity activity = MapActivityTest.start();
        installedCopy(activity, "tolyatti-1.ebm1");
        MapHarness.menu(activity, "Карты");
        View page = activity.library.view;
        assertTrue(page.isShown());
        List<String> shown = MapHarness.texts(page);
        assertTrue(shown.contains("Самара · Волга"));
        assertTrue(shown.contains("Тольятти · Жигулёвское море"));
        assertTrue(shown.contains("1.0 kB"));
        // Rows are found by their combined description of title and size; the row's first child
        // holds the area's thumbnail, which must carry a bitmap.
        View row = MapHarness.find(page, "Тольятти · Жигулёвское море, 1.0 kB");
        assertNotNull(((BitmapDrawable) ((ImageView) ((ViewGroup) row).getChildAt(0)).getDrawable()).getBitmap());
        row.performClick();
        // Opening runs as background work, so settle polls until the library status equals the
        // refusal text.
        assertTrue(MapHarness.settle(() -> REFUSED.contentEquals(activity.library.status.getText())));
        MapHarness.find(page, "О приложении").performClick();
        MapHarness.idle(200);
        // The About dialog must include the app name among its texts.
        assertTrue(MapHarness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Expert Boat MAP"));
        ShadowDialog.getLatestDialog().dismiss();
        // Back from the maps page must return to the chart view.
        activity.onBackPressed();
        assertTrue(activity.chart.isShown());
        MapHarness.menu(activity, "Карты");
        MapHarness.find(activity.library.view, "Самара · Волга").performClick();
        // Samara needs no installed copy here: picking it must show the chart again with its title
        // in the session.
        MapHarness.idle(300);
        assertTrue(activity.chart.isShown());
        assertEquals("Самара · Волга", activity.session.title);
    }

    /** Opens the downloads dialog from the menu and, once the catalog is in, the area's offer. */
    private static View offer(MapActivity activity, String area) {
        MapHarness.menu(activity, "Загрузка карт");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The catalog arrives through background work, so the area row is awaited before it is
        // clicked.
        assertTrue(MapHarness.settle(() -> MapHarness.find(dialog, area) != null));
        MapHarness.find(dialog, area).performClick();
        return dialog;
    }

    @Test
    public void downloadsOfferTheConfirmedCatalogAndStopAtTheDeviceKey() throws Exception {
        MapActivity activity = MapActivityTest.start();
        installedCopy(activity, "samara-1.ebm1");
        installedCopy(activity, "tolyatti-1.ebm1");
        // With samara-1.ebm1 installed, the Samara offer must propose an update and the opening of
        // the saved version.
        View dialog = offer(activity, "Самара · Волга, 1.0 kB");
        assertNotNull(MapHarness.find(dialog, "Обновить карту"));
        MapHarness.find(dialog, "Открыть сохранённую версию").performClick();
        // Here the refusal is shown inside the downloads dialog, not in the library status.
        assertTrue(MapHarness.settle(() -> MapHarness.find(dialog, REFUSED) != null));
        ShadowDialog.getLatestDialog().dismiss();
        View again = offer(activity, "Тольятти · Жигулёвское море, 1.0 kB");
        // For Tolyatti the plain open button is offered, and after the refusal a retry button must
        // appear.
        MapHarness.find(again, "Открыть").performClick();
        assertTrue(MapHarness.settle(() -> MapHarness.find(again, REFUSED) != null));
        assertNotNull(MapHarness.find(again, "Повторить"));
        ShadowDialog.getLatestDialog().dismiss();
        View third = offer(activity, "Тольятти · Жигулёвское море, 1.0 kB");
        // Deleting turns the offer into a download offer and must remove tolyatti-1.ebm1 from the
        // no-backup directory, while the Samara row stays in the full list.
        MapHarness.find(third, "Удалить с устройства").performClick();
        assertTrue(MapHarness.settle(() -> MapHarness.find(third, "Загрузить") != null));
        MapHarness.find(third, "Все участки").performClick();
        assertNotNull(MapHarness.find(third, "Самара · Волга, 1.0 kB"));
        assertFalse(new File(activity.getNoBackupFilesDir(), "tolyatti-1.ebm1").exists());
        MapHarness.find(third, "Саратов · Волга").performClick();
        // The area preview is found by its description, and its top-left pixel shows which image
        // is loaded; switching to depths must swap that image and hide the credit.
        ImageView photo = (ImageView) MapHarness.find(third, "Область карты Саратов · Волга");
        assertEquals(0xFF5A6E3C, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(0, 0));
        assertNotNull(MapHarness.find(third, CREDIT));
        MapHarness.find(third, "Глубины").performClick();
        assertEquals(0xFF2E6FB0, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(0, 0));
        assertNull(MapHarness.find(third, CREDIT));
    }

    /** A package as the map service would deliver it, encrypted for the test's own key. */
    static DeviceChart sealed(String id, double[] areaBounds, KeyPair key) throws Exception {
        byte[] map;
        try (InputStream input = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open("samara.ebv.gz")) {
            map = input.readAllBytes();
        }
        // The package bounds span longitude 50.02 to 50.16 and latitude 53.14 to 53.24. The
        // manifest and its detail entry reuse them, while areaBounds goes only into the catalog
        // Area.
        double[] bounds = {50.02, 53.14, 50.16, 53.24};
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("map.ebv.gz", map);
        files.put("detail-1.ebv.gz", map);
        // The gzipped mask holds a header int, two shorts, an int equal to the four corner pairs
        // that follow, and the corners as degrees times one million: 50020000, 53170000 is 50.02
        // E, 53.17 N.
        ByteArrayOutputStream mask = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(mask))) {
            out.writeInt(0x45574D31);
            out.writeShort(1);
            out.writeShort(1);
            out.writeInt(4);
            for (int[] corner : new int[][] {{50020000, 53170000}, {50160000, 53170000}, {50160000, 53210000}, {50020000, 53210000}}) {
                out.writeInt(corner[0]);
                out.writeInt(corner[1]);
            }
        }
        files.put("water-mask.bin", mask.toByteArray());
        files.put("water-base.png", image(Bitmap.CompressFormat.PNG, 0xFF9FC9DA));
        files.put("texture.webp", image(Bitmap.CompressFormat.WEBP, 0xFF5C8FA8));
        // The texture metadata carries the package bounds and an opacity of 50, which the last
        // test expects back as the sheet's textureOpacity.
        files.put("texture.json", "{\"bounds\":[50.02,53.14,50.16,53.24],\"opacity\":50}".getBytes(StandardCharsets.UTF_8));
        JSONObject receipts = new JSONObject();
        // Receipts hold each file's byte count and hex SHA-256 and are built before manifest.json
        // is added, so the manifest never lists itself. LinkedHashMap keeps the zip entries in
        // insertion order, with the manifest last.
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            receipts.put(file.getKey(), new JSONObject().put("bytes", file.getValue().length)
                    .put("sha256", MapCrypto.hex(MapCrypto.sha256(file.getValue()))));
        }
        JSONArray box = new JSONArray(bounds);
        JSONObject manifest = new JSONObject().put("format", "calveria-map/v1").put("id", id).put("version", 1)
                .put("files", receipts).put("bounds", box).put("center", new JSONArray(new double[] {50.087, 53.188}))
                .put("detail", new JSONArray().put(new JSONObject().put("name", "detail-1.ebv.gz").put("bounds", box)));
        files.put("manifest.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        byte[] content = zipped.toByteArray();
        // The catalog entry records the size and hex SHA-256 of the zip bytes before encryption,
        // with version 1 matching the manifest and the trailing 1 in the associated data.
        CatalogClient.Area area = new CatalogClient.Area(id, "Волга · " + id, 1, content.length,
                MapCrypto.hex(MapCrypto.sha256(content)), areaBounds);
        // A fresh random 32-byte AES key and 12-byte GCM nonce are drawn on every call, so two
        // packages with equal content still produce different envelopes.
        byte[] secret = new byte[32];
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(secret);
        new SecureRandom().nextBytes(nonce);
        // The AES key is wrapped with RSA-OAEP, using SHA-256 as the digest and MGF1 with SHA-1. A
        // 2048-bit key yields exactly the 256-byte block the header reserves; a larger key would
        // overflow the ByteBuffer.
        Cipher wrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        wrap.init(Cipher.ENCRYPT_MODE, key.getPublic(), new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        // The header is the four ASCII bytes EBM1, then the 256-byte wrapped key, then the 12-byte
        // nonce, 272 bytes in all.
        ByteBuffer header = ByteBuffer.allocate(4 + 256 + 12).put("EBM1".getBytes(StandardCharsets.US_ASCII))
                .put(wrap.doFinal(secret)).put(nonce);
        // The device string is the hex SHA-256 of the public key's encoded form.
        String device = MapCrypto.hex(MapCrypto.sha256(key.getPublic().getEncoded()));
        Cipher seal = Cipher.getInstance("AES/GCM/NoPadding");
        seal.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, nonce));
        // The header and the newline-joined device, area id and version are both authenticated as
        // associated data, so GCM decryption succeeds only when the reader supplies identical
        // values.
        seal.updateAAD(header.array());
        seal.updateAAD(("\n" + device + "\n" + id + "\n1").getBytes(StandardCharsets.UTF_8));
        // With a 128-bit tag the GCM output is the content plus 16 bytes, so the envelope is
        // exactly the header followed by the ciphertext.
        byte[] envelope = ByteBuffer.allocate(4 + 256 + 12 + content.length + 16).put(header.array())
                .put(seal.doFinal(content)).array();
        // decode receives the private key, the same device string and the Area whose size and hash
        // were computed from the zip bytes.
        return DeviceChart.decode(envelope, key.getPrivate(), device, area);
    }

    /**
     * Produces a 32 by 32 bitmap of one colour, compressed at quality 90 in the given format.
     */
    private static byte[] image(Bitmap.CompressFormat format, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    @Test
    public void downloadedChartsShowAsSectionsWithTheirDataAndAHintForTheRest() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        // Both charts come from identical package contents and differ only in id and in area
        // bounds, which cover the west and east ends of the package's longitude span.
        DeviceChart west = sealed("volga-west", new double[] {50.02, 53.14, 50.05, 53.24}, key);
        DeviceChart east = sealed("volga-east", new double[] {50.10, 53.14, 50.16, 53.24}, key);
        MapActivity activity = MapActivityTest.start();
        // showDevice loads in the background, and the session title turns to the first chart's
        // title once it is shown.
        activity.showDevice(List.of(west, east));
        assertTrue(MapHarness.settle(() -> "Волга · volga-west".equals(activity.session.title)));
        MapActivity.Sheet sheet = activity.session.sheets.get(0);
        assertEquals(2, activity.session.sheets.size());
        // The first sheet must have two parts and carry the mask, base image, texture and the
        // opacity read from texture.json.
        assertEquals(2, sheet.parts.size());
        assertNotNull(sheet.mask);
        assertNotNull(sheet.base);
        assertNotNull(sheet.texture);
        assertEquals(50, sheet.textureOpacity);
        // This is the same blue-over-red pixel test as the start test, so the chart must be drawn
        // while the hint is visible.
        assertTrue(MapHarness.settle(() -> activity.hint.isShown()
                && MapHarness.count(MapHarness.draw(activity.chart), c -> (c & 0xff) - (c >> 16 & 0xff) > 40) > 5000));
        // The hint names the Samara area as not installed and points to the downloads item.
        assertEquals("Участок «Самара · Волга» не установлен · Загрузка карт", activity.hint.getText().toString());
    }
}
