/*
 * Exercises the update menu of MapActivity against a release folder that the update service
 * describes. A newer installer is offered, downloaded and verified up to the signature check. A
 * missing or older release gives the matching status. A downloaded installer is handed to the
 * package installer read-only through SharedFileProvider. Statuses are read from the library
 * panel's status text. The release folder is emptied before each test, so no installer carries
 * over from one test to the next.
 */
package ru.calveria.cartography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Needs the HTTPS stand-ins (stubs/run) for the update service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class UpdateJobsTest {
    /**
     * The folder comes from the stand.ins.releases system property. Its relative default is
     * resolved against the working directory.
     */
    private final File releases = new File(System.getProperty("stand.ins.releases", "stubs/.state/releases"));

    @Before
    public void noReleases() {
        // listFiles gives null when the folder does not exist, which leaves nothing to clear.
        File[] old = releases.listFiles();
        if (old != null) for (File file : old) file.delete();
    }

    private static String status(MapActivity activity) {
        return activity.library.status.getText().toString();
    }

    @Test
    public void anUpdateIsOfferedDownloadedAndCheckedUntilItsSignature() throws Exception {
        // Seed 3 makes the 70,000 installer bytes the same on every run. The name 1.2.0 becomes
        // version code 10200 in the release description (1 × 10000 + 2 × 100 + 0).
        byte[] installer = new byte[70_000];
        new Random(3).nextBytes(installer);
        Files.write(new File(releases, "Offline-Charts-1.2.0.apk").toPath(), installer);
        MapActivity activity = MapActivityTest.start();
        MapHarness.menu(activity, "Обновить приложение");
        assertTrue(MapHarness.settle(() -> status(activity).equals("Доступна версия 1.2.0")));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Size and digest pass; this host's unsigned test installer stops at the signer check.
        assertTrue(MapHarness.settle(() -> status(activity).equals("Подпись отсутствует")
                || status(activity).equals("Установщик не прошёл проверку подписи")));
        // After the rejected installer, the provider root must hold no files or not exist at all.
        File[] left = SharedFileProvider.root(activity).listFiles();
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void noNewerVersionAndAnAbsentServiceAreReported() throws Exception {
        MapActivity activity = MapActivityTest.start();
        MapHarness.menu(activity, "Обновить приложение");
        // With an empty folder the release description request gets a 404. The app must report
        // that as an unavailable update catalogue.
        assertTrue(MapHarness.settle(() -> status(activity).equals("Каталог обновлений недоступен")));
        // Version 0.0.1 becomes code 1 (0 × 10000 + 0 × 100 + 1). The expected status says this is
        // not newer than the running app.
        Files.write(new File(releases, "Offline-Charts-0.0.1.apk").toPath(), new byte[10]);
        activity.onBackPressed();
        MapHarness.menu(activity, "Обновить приложение");
        assertTrue(MapHarness.settle(() -> status(activity).equals("Установлена последняя версия")));
    }

    @Test
    public void theInstallerIsHandedOverReadOnlyThroughTheProvider() throws Exception {
        MapActivity activity = MapActivityTest.start();
        // The installer goes in a random folder under the provider root. Provider URIs mirror that
        // layout as folder/name, as the notes.txt lookup below shows.
        File folder = new File(SharedFileProvider.root(activity), UUID.randomUUID().toString());
        folder.mkdirs();
        File installer = new File(folder, "Offline-Charts-1.2.0.apk");
        Files.write(installer.toPath(), new byte[] {1, 2, 3});
        // The intent must be ACTION_VIEW with the package-archive type and a read grant on a URI
        // under the outbound authority.
        activity.installUpdate(installer);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        assertEquals("ru.calveria.cartography.outbound", uri.getAuthority());
        ContentResolver resolver = activity.getContentResolver();
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        // The provider answers OpenableColumns queries with the file's own name and its 3-byte
        // size.
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Offline-Charts-1.2.0.apk", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream input = resolver.openInputStream(uri)) {
            assertEquals(3, input.readAllBytes().length);
        }
        // Opening for writing must fail, and either exception counts as refusal.
        try {
            resolver.openOutputStream(uri, "w");
            fail("the provider is read-only");
        } catch (FileNotFoundException | SecurityException expected) {
            // refused
        }
        // Two lookups must both give an empty result: a name that does not exist in the folder,
        // and a path that climbs out of the folder with ...
        Uri outside = uri.buildUpon().path(folder.getName() + "/../secret.apk").build();
        try (Cursor row = resolver.query(Uri.parse("content://ru.calveria.cartography.outbound/"
                + folder.getName() + "/notes.txt"), null, null, null, null)) {
            assertFalse(row.moveToFirst());
        }
        try (Cursor row = resolver.query(outside, null, null, null, null)) {
            assertFalse(row.moveToFirst());
        }
    }
}
