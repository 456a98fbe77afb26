/*
 * Runs the chart screen and the pages around it. A chart comes from one of three sources: the
 * bundled asset, AT5 files in the app's external charts folder, or catalog areas downloaded to the
 * device. Every path ends in showChart, which closes the previous ChartSession, builds the screen
 * and wires the tools. ChartView then asks loadArea for each area it shows; the read runs on a
 * single-thread worker and is applied only if neither the camera nor the session has changed in
 * the meantime. Three single-thread executors keep area reads, user data writes and network or
 * chart opening work each in order, and each posts its result back to the main thread.
 */
package ru.calveria.cartography;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The launcher: the chart screen with its tools, the side menu and the user's points and tracks. */
public class MapActivity extends Activity {
    /**
     * Request codes for startActivityForResult and requestPermissions; onActivityResult and
     * onRequestPermissionsResult use them to tell the answers apart.
     */
    private static final int PICK_GPX = 1;
    private static final int SAVE_GPX = 2;
    private static final int RECORD_PERMISSIONS = 3;
    private static final int LOCATE_PERMISSIONS = 4;
    /** Point features (soundings, names) are read only for frames narrower than this. */
    private static final double POINTS_SPAN = 0.25;
    /** At most this many point features go into one frame. */
    private static final int POINT_BUDGET = 6000;

    /**
     * Each worker runs one task at a time, so work queued on it keeps its order. Area reads go to
     * areaWorker, user data changes and GPX files to dataWorker, and catalog work, chart opening
     * and updates to netWorker.
     */
    private final ExecutorService areaWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService dataWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService netWorker = Executors.newSingleThreadExecutor();
    /** The chart that ships with the app, as a row of the maps page. */
    static final CatalogClient.Area BUNDLED = new CatalogClient.Area("samara", "Самара · Волга", 0, 0, "");
    /**
     * Set while the maps page is shown. Back and every chart opening path clear it when the chart
     * screen returns.
     */
    MapLibrary library;
    /**
     * The AT5 charts listed on the maps page, refreshed each time the page is built. openArea
     * looks a row up here to tell an AT5 chart from a catalog area.
     */
    private Map<CatalogClient.Area, File> at5 = Collections.emptyMap();
    /**
     * The last chart screen's root, kept so that Back from the maps page can return to it without
     * rebuilding the chart.
     */
    private FrameLayout mapRoot;
    private UserMarks marks;
    ChartSession session;
    ChartView chart;
    private FrameLayout tools;
    private LinearLayout labels;
    TextView guide;
    TextView hint;
    /**
     * Kept even before any tools exist, so a rebuilt chart screen opens with the tools shown or
     * hidden as they were.
     */
    private boolean toolsShown = true;
    /**
     * True between onResume and onPause; updateFollowing keeps location updates running only while
     * it is set.
     */
    private boolean resumed;
    private final GpsViewTrip trip = new GpsViewTrip();
    /**
     * locating is the one-shot search started by the location button, and following is the stream
     * of updates kept while the chart needs positions. Each is null when idle.
     */
    private MapLocation locating;
    private MapLocation following;
    private CompassHeading compass;
    private ImageButton compassButton;
    ImageButton returnButton;
    private LinearLayout rulerBar;
    TextView rulerReadout;
    WindOverlay wind;
    SatelliteBase satellite;
    TextView attribution;
    private SharedPreferences screen;
    /**
     * The GPX file written by sendTrack that waits for the save location the SAVE_GPX result
     * brings back.
     */
    private File pendingExport;
    /**
     * Registered only between onStart and onStop. On a change from the track recorder it shows any
     * message and redraws the chart, so the track appears.
     */
    private final BroadcastReceiver trackChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The message extra is optional; a broadcast without it only redraws the chart.
            String message = intent.getStringExtra(TrackRecorderService.EXTRA_MESSAGE);
            if (message != null) Toast.makeText(MapActivity.this, message, Toast.LENGTH_LONG).show();
            if (chart != null) chart.invalidate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // marks and screen are created before any chart opens, because showChart hands marks to
        // the view and reads the saved satellite choice from screen.
        marks = new UserMarks(this);
        screen = getSharedPreferences("map-screen", MODE_PRIVATE);
        openSamara();
    }

    /** Opens the bundled Samara chart. */
    private void openSamara() {
        try (InputStream input = getAssets().open("samara.ebv.gz")) {
            SampleChart sample = SampleChart.read(input);
            // The second array reaches showChart as its centre and is passed to useSampleView as
            // centre[0], centre[1].
            showChart(new ChartSession("samara", BUNDLED.title, sample.bounds,
                    Collections.singletonList(new ChartPart(sample)), null),
                    new double[] {50.087, 53.188});
        } catch (IOException failed) {
            // When the asset cannot be read, only a toast appears and no chart screen is built.
            Toast.makeText(this, failed.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the maps page returns to the kept chart screen when there is one; in every
        // other case the activity handles Back as usual.
        if (library != null && library.view.isAttachedToWindow() && mapRoot != null) {
            library = null;
            setContentView(mapRoot);
        } else {
            super.onBackPressed();
        }
    }

    /** The maps page: the bundled chart and the downloaded areas; a row opens its chart. */
    private void showLibrary() {
        // The page is given downloads and checkUpdate as its two callbacks.
        library = new MapLibrary(this, this::downloads, this::checkUpdate);
        setContentView(library.view);
        List<CatalogClient.Area> rows = new ArrayList<>();
        rows.add(BUNDLED);
        rows.addAll(installedAreas());
        // at5 is refreshed here, before the rows use it, so openArea and the size lookup below see
        // the same files the page lists.
        at5 = at5Charts();
        rows.addAll(at5.keySet());
        // The size shown for a row is 0 for the bundled chart, the byte count stored in the row
        // for an AT5 chart, and the installed size DeviceChart reports for a catalog area.
        library.showInstalled(rows, area -> area == BUNDLED ? 0 : at5.containsKey(area) ? area.bytes
                : DeviceChart.installedBytes(this, area), this::openArea);
    }

    /** AT5 charts in the external files folder charts/: .at5 files and folders with a licence. */
    private Map<CatalogClient.Area, File> at5Charts() {
        Map<CatalogClient.Area, File> charts = new LinkedHashMap<>();
        // listFiles returns null when the folder is missing or cannot be read, and that gives an
        // empty map.
        File[] found = new File(getExternalFilesDir(null), "charts").listFiles();
        if (found == null) return charts;
        // Sorting by path fixes the order of the rows, and the LinkedHashMap keeps that order for
        // the page.
        Arrays.sort(found);
        for (File file : found) {
            long size = file.length();
            // A licensed folder is sized as the total length of its .at5 files. A folder without
            // license.json is not a file, so the next test skips it.
            if (file.isDirectory() && new File(file, "license.json").isFile()) {
                size = 0;
                File[] members = file.listFiles((folder, name) -> name.endsWith(".at5"));
                if (members != null) for (File member : members) size += member.length();
            } else if (!file.isFile() || !file.getName().endsWith(".at5")) {
                continue;
            }
            String title = file.getName().replaceFirst("\\.at5$", "");
            // The title drops a trailing .at5 and the id is at5- plus that title, so x.at5 gives
            // title x and id at5-x. A size above the int range is clamped: a 3 GB folder is listed
            // as 2147483647 bytes.
            charts.put(new CatalogClient.Area("at5-" + title, title, 1,
                    (int) Math.min(Integer.MAX_VALUE, size), ""), file);
        }
        return charts;
    }

    /** Opens an AT5 chart file, or a licensed chart folder through its licence. */
    private void openAt5(File chart) {
        // The page is captured so that a failure is reported on the page that started the open.
        // ready stays false while the open runs and is set back to true only on failure, because
        // on success the chart screen replaces the page.
        MapLibrary page = library;
        page.ready = false;
        page.status.setText("Открытие «" + chart.getName() + "»…");
        netWorker.execute(() -> {
            try {
                MapCatalog catalog = null;
                // A folder is a licensed chart. Its licence is opened with the vendor key and this
                // device's key into a catalog through which its files are read; a plain file is
                // read without a catalog.
                if (chart.isDirectory()) {
                    byte[] license = Files.readAllBytes(new File(chart, "license.json").toPath());
                    catalog = MapCatalog.open(license, vendorKey(), AndroidDeviceKey.openOrEnroll());
                }
                // showAt5 runs here on netWorker and posts the screen switch itself.
                showAt5(chart, catalog);
            } catch (IOException | GeneralSecurityException | JSONException failed) {
                runOnUiThread(() -> {
                    page.ready = true;
                    page.status.setText(failed.getMessage() == null
                            ? "Не удалось открыть карту AT5" : failed.getMessage());
                });
            }
        });
    }

    /** The chart vendor's signing key for licences; the app carries it as an asset when it has one. */
    private byte[] vendorKey() throws IOException {
        try (InputStream input = getAssets().open("chart-vendor-key.der")) {
            return input.readAllBytes();
        } catch (IOException missing) {
            throw new IOException("Карты с лицензией не открываются: в приложении нет ключа издателя",
                    missing);
        }
    }

    /** Shows an AT5 chart: one file, or with a catalog each of the licence's files. */
    void showAt5(File chart, MapCatalog catalog) throws IOException {
        // Called on netWorker; only the screen switch at the end runs on the main thread.
        List<ChartPart> parts = new ArrayList<>();
        try {
            if (catalog == null) {
                // Without a catalog the path is a single plain AT5 file. With a catalog, every
                // file the licence lists is opened from inside the folder, in the order
                // catalog.files gives.
                parts.add(ChartPart.of(chart, null, null));
            } else {
                for (MapCatalog.Entry entry : catalog.files.values()) {
                    parts.add(ChartPart.of(new File(chart, entry.name), catalog, entry));
                }
            }
        } catch (IOException failed) {
            // Parts opened before the failure are released through a throwaway session whose close
            // shuts each part's source, catalog and channel. The error is then passed on.
            new ChartSession("", "", null, parts, null).close();
            throw failed;
        }
        // The extent starts as a copy, so widening it leaves the first part's own bounds
        // untouched.
        double[] extent = parts.get(0).bounds().clone();
        for (ChartPart part : parts) widen(extent, part.bounds());
        // The id gets an at5: prefix, and the title drops a trailing .at5.
        ChartSession opened = new ChartSession("at5:" + chart.getName(),
                chart.getName().replaceFirst("\\.at5$", ""), extent, parts, null);
        runOnUiThread(() -> {
            library = null;
            showChart(opened, null);
        });
    }

    /** Catalog areas, current and previous versions, that are installed on the device. */
    private List<CatalogClient.Area> installedAreas() {
        List<CatalogClient.Area> installed = new ArrayList<>();
        try {
            // Current and previous versions are checked alike, so an area whose older version is
            // still on the device is listed too.
            List<CatalogClient.Area> known = new ArrayList<>(CatalogClient.trusted(this).values());
            known.addAll(CatalogClient.previous(this).values());
            for (CatalogClient.Area area : known) {
                if (DeviceChart.installed(this, area)) installed.add(area);
            }
        } catch (IOException unreadable) {
            // The bundled catalog ships with the app; without it nothing counts as installed.
        }
        return installed;
    }

    private void openArea(CatalogClient.Area area) {
        // A row is matched in order: first an AT5 chart from the last listing, then the bundled
        // chart, and otherwise a catalog area, which is opened on netWorker.
        if (at5.containsKey(area)) {
            openAt5(at5.get(area));
            return;
        }
        // BUNDLED is compared by identity, so only the row object that showLibrary added matches.
        if (area == BUNDLED) {
            library = null;
            openSamara();
            return;
        }
        MapLibrary page = library;
        page.ready = false;
        page.status.setText("Открытие «" + area.title + "»…");
        netWorker.execute(() -> {
            try {
                // DeviceChart.open runs here on netWorker. withInstalled then opens the other
                // installed areas, and showDevice queues the sheet reading as a further netWorker
                // task.
                showDevice(withInstalled(DeviceChart.open(this, area)));
            } catch (IOException failed) {
                runOnUiThread(() -> {
                    page.ready = true;
                    // DeviceChart.userMessage turns the failure into the text shown on the page.
                    page.status.setText(DeviceChart.userMessage(failed));
                });
            }
        });
    }

    /** The opened chart first, then every other installed area that opens. */
    private List<DeviceChart> withInstalled(DeviceChart opened) {
        List<DeviceChart> charts = new ArrayList<>();
        // The opened chart stays first, which makes it the first sheet and so the preferred area
        // of every sectioned read.
        charts.add(opened);
        for (CatalogClient.Area area : installedAreas()) {
            // Areas are matched by id, so another installed version of the opened area is not
            // added a second time.
            if (area.id.equals(opened.area.id)) continue;
            try {
                charts.add(DeviceChart.open(this, area));
            } catch (IOException skipped) {
                // An area that no longer opens is left out of the atlas.
            }
        }
        return charts;
    }

    /** Shows downloaded charts through a chart session; each chart is a section of the atlas. */
    void showDevice(List<DeviceChart> charts) {
        // Queued on netWorker. When it is called from a netWorker task, it runs only after that
        // task ends, because the worker has a single thread.
        netWorker.execute(() -> {
            try {
                List<Sheet> sheets = new ArrayList<>();
                for (DeviceChart chart : charts) sheets.add(Sheet.of(chart));
                // The extent starts from a copy of the first sheet's bounds and is widened over
                // every sheet, so no sheet's own bounds are changed.
                double[] extent = sheets.get(0).bounds.clone();
                for (Sheet sheet : sheets) widen(extent, sheet.bounds);
                // The trusted catalog list goes into the session so that loadArea can name catalog
                // areas the view reaches but the device does not have.
                List<CatalogClient.Area> catalog = new ArrayList<>(CatalogClient.trusted(this).values());
                // The session takes the first chart's id and title, so the saved viewport and the
                // menu title are those of the opened area.
                DeviceChart first = charts.get(0);
                ChartSession opened = new ChartSession(first.area.id, first.area.title, extent,
                        sheets, catalog);
                runOnUiThread(() -> {
                    library = null;
                    showChart(opened, first.center);
                });
            } catch (IOException failed) {
                runOnUiThread(() -> Toast.makeText(this, DeviceChart.userMessage(failed),
                        Toast.LENGTH_LONG).show());
            }
        });
    }

    /** Asks the update service for a newer version; the answer goes to the maps page's status. */
    private void checkUpdate() {
        MapLibrary page = library;
        page.status.setText("Проверка обновлений…");
        netWorker.execute(() -> {
            try {
                // check returns null when no newer version is offered, and the page reports that
                // as up to date.
                AppUpdates update = AppUpdates.check(this);
                runOnUiThread(() -> {
                    if (update == null) {
                        page.status.setText("Установлена последняя версия");
                    } else {
                        page.status.setText("Доступна версия " + update.versionName);
                        offerUpdate(page, update);
                    }
                });
            } catch (IOException failed) {
                runOnUiThread(() -> page.status.setText(failed.getMessage() == null
                        ? "Не удалось проверить обновления" : failed.getMessage()));
            }
        });
    }

    private void offerUpdate(MapLibrary page, AppUpdates update) {
        new MapDialog(this).setTitle("Обновление")
                .setMessage("Версия " + update.versionName + " · "
                        + Formatter.formatShortFileSize(this, update.bytes))
                .setNegativeButton("Позже", null)
                .setPositiveButton("Установить", (clicked, which) -> {
                    page.status.setText("Загрузка обновления…");
                    netWorker.execute(() -> {
                        try {
                            // The installer is fetched on netWorker; the install screen opens from
                            // the main thread once the file is on disk.
                            File installer = update.fetch(this);
                            runOnUiThread(() -> {
                                page.status.setText("Обновление загружено");
                                installUpdate(installer);
                            });
                        } catch (IOException failed) {
                            runOnUiThread(() -> page.status.setText(failed.getMessage() == null
                                    ? "Не удалось загрузить обновление" : failed.getMessage()));
                        }
                    });
                }).show();
    }

    /** Hands a checked installer to the system package installer, readable through the provider. */
    void installUpdate(File installer) {
        // The read grant lets the package installer open the content URI. Request code -1 starts
        // it without a result coming back to onActivityResult.
        startOrWarn(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(SharedFileProvider.uri(this, installer),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), -1);
    }

    /** Grows west, south, east, north bounds to take in others. */
    private static void widen(double[] extent, double[] bounds) {
        // Each side only moves outward: an extent of {49, 52, 51, 54} widened by {50, 51, 52, 53}
        // becomes {49, 51, 52, 54}.
        extent[0] = Math.min(extent[0], bounds[0]);
        extent[1] = Math.min(extent[1], bounds[1]);
        extent[2] = Math.max(extent[2], bounds[2]);
        extent[3] = Math.max(extent[3], bounds[3]);
    }

    /** The downloads dialog: the catalog confirmed by the catalog service, then an area's offer. */
    private void downloads() {
        MapLibrary.Downloads dialog = new MapLibrary.Downloads(this);
        dialog.dialog.show();
        loadCatalog(dialog);
    }

    private void loadCatalog(MapLibrary.Downloads dialog) {
        // The dialog stays busy while the catalog is listed on netWorker. On failure it offers a
        // retry that runs loadCatalog again with the same dialog.
        dialog.busy("Загрузка каталога…");
        netWorker.execute(() -> {
            try {
                // The available list is built from the trusted catalog. The previous versions go
                // along so that offer can find an older copy by area id.
                List<CatalogClient.Area> available = CatalogClient.list(CatalogClient.trusted(this));
                Map<String, CatalogClient.Area> previous = CatalogClient.previous(this);
                runOnUiThread(() -> showAreas(dialog, available, previous));
            } catch (IOException failed) {
                runOnUiThread(() -> dialog.setAction(DeviceChart.userMessage(failed), "Повторить",
                        () -> loadCatalog(dialog)));
            }
        });
    }

    /**
     * Lists the areas again from the lists already loaded; offer uses it as its back action, so
     * the dialog returns without reloading the catalog.
     */
    private void showAreas(MapLibrary.Downloads dialog, List<CatalogClient.Area> available,
            Map<String, CatalogClient.Area> previous) {
        dialog.offerAreas(available, area -> DeviceChart.installedBytes(this, area),
                area -> offer(dialog, area, available, previous));
    }

    private void offer(MapLibrary.Downloads dialog, CatalogClient.Area area,
            List<CatalogClient.Area> available, Map<String, CatalogClient.Area> previous) {
        CatalogClient.Area older = previous.get(area.id);
        // An open-previous action is offered only when an older version is recorded under the same
        // id, has a different version and is still installed; in every other case null is passed.
        Runnable openPrevious = older != null && older.version != area.version
                && DeviceChart.installed(this, older) ? () -> install(dialog, older, true) : null;
        dialog.offer(area, DeviceChart.installed(this, area), () -> install(dialog, area, false),
                () -> showAreas(dialog, available, previous),
                openPrevious, DeviceChart.installedBytes(this, area), () -> {
                    // Removal runs on netWorker. offer is then called again on the main thread, so
                    // the dialog shows the area's new installed state, with a toast if removal
                    // failed.
                    dialog.busy("Удаление…");
                    netWorker.execute(() -> {
                        String error = null;
                        try {
                            DeviceChart.remove(this, area);
                        } catch (IOException failed) {
                            error = failed.getMessage();
                        }
                        // The error is copied into a variable that is never reassigned, because
                        // the lambda below may only capture effectively final locals.
                        String result = error;
                        runOnUiThread(() -> {
                            offer(dialog, area, available, previous);
                            if (result != null) Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                        });
                    });
                });
    }

    /** Downloads or opens an area (only opens a saved previous version), then shows it. */
    private void install(MapLibrary.Downloads dialog, CatalogClient.Area area, boolean saved) {
        // saved marks the older version chosen through open-previous, which is only opened;
        // otherwise installOrOpen downloads the area when it is not on the device. The busy text
        // follows the same rule.
        dialog.busy(saved || DeviceChart.installed(this, area) ? "Открытие…" : "Загрузка…");
        netWorker.execute(() -> {
            try {
                DeviceChart chart = saved ? DeviceChart.open(this, area)
                        : DeviceChart.installOrOpen(this, area);
                // The dialog is dismissed on the main thread while this task goes on to open the
                // other installed areas and queue showDevice on netWorker.
                runOnUiThread(dialog.dialog::dismiss);
                showDevice(withInstalled(chart));
            } catch (IOException failed) {
                runOnUiThread(() -> {
                    dialog.setAction(DeviceChart.userMessage(failed), "Повторить",
                            () -> install(dialog, area, saved));
                    // A pending approval also shows its request number beside the retry.
                    if (failed instanceof DeviceChart.PendingApproval) {
                        dialog.showRequestNumber(((DeviceChart.PendingApproval) failed).requestNumber);
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(TrackRecorderService.CHANGED);
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it; older versions only have the two-argument call.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(trackChanged, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(trackChanged, filter);
        }
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart on every stop.
        unregisterReceiver(trackChanged);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // A new compass listener is made on every resume and stopped in onPause; its readings go
        // to the chart's phone heading.
        compass = new CompassHeading(this, getWindowManager().getDefaultDisplay(), (heading, known) -> {
            if (chart != null) chart.setPhoneHeading(heading, known);
        });
        compass.start();
        // resumed is set first, so updateFollowing may now start location updates.
        updateFollowing();
    }

    @Override
    protected void onPause() {
        // resumed is cleared before updateFollowing so that the continuous updates stop while the
        // activity is paused.
        resumed = false;
        compass.stop();
        // A one-shot search that is still running is cancelled together with the trip's pending
        // search, so no position arrives while paused.
        if (locating != null) {
            locating.cancel();
            locating = null;
            trip.cancelSearch();
        }
        updateFollowing();
        // The viewport is stored under the session id, which restoreViewport reads when a chart
        // with that id is shown again.
        if (chart != null) chart.saveViewport(session.id);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The satellite base is closed here because showChart keeps it across chart changes.
        if (satellite != null) satellite.close();
        // Area and network tasks are interrupted. dataWorker only stops taking new tasks, so a
        // queued user data change or GPX export still finishes.
        areaWorker.shutdownNow();
        dataWorker.shutdown();
        netWorker.shutdownNow();
        super.onDestroy();
    }

    /** Builds the map screen for a chart: the chart, the menu button and the tool columns. */
    void showChart(ChartSession opened, double[] centre) {
        // The old viewport is saved under the old session id before the session is replaced, and
        // then the old session's chart files are closed.
        if (chart != null) chart.saveViewport(session.id);
        if (session != null) session.close();
        session = opened;
        FrameLayout root = new FrameLayout(this);
        mapRoot = root;
        // The view calls loadArea whenever it needs data for a new area.
        ChartView view = new ChartView(this, opened.bounds, this::loadArea);
        if (centre != null) {
            // The third value is the smaller of 0.05 and the chart's east-minus-west width, for
            // example 0.03 for a chart 0.03 wide.
            view.useSampleView(centre[0], centre[1],
                    Math.min(0.05, opened.bounds[2] - opened.bounds[0]));
        }
        view.restoreViewport(opened.id);
        view.setUserMarks(marks);
        view.cursorChanged = () -> setToolsShown(true);
        // The second callback refreshes both the guide label and location following; the third
        // refreshes only the guide label.
        view.setWaypointActions(mark -> UserDataDialogs.waypointActions(this, view, marks, mark),
                () -> {
                    updateGuide();
                    updateFollowing();
                }, this::updateGuide);
        view.setRingsLocationChanged(this::updateFollowing);
        view.setRulerChanged(this::updateRuler);
        chart = view;
        // The overlay is built on the view and the view is given the overlay, so each can reach
        // the other.
        wind = new WindOverlay(this, view);
        view.wind = wind;
        attribution = label();
        attribution.setText(SatelliteBase.ESRI_ATTRIBUTION);
        attribution.setTextSize(10);
        FrameLayout.LayoutParams chartParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        ImageButton menu = toolButton(android.R.drawable.ic_menu_more, "Меню", this::openMenu);
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(dp(52), dp(52),
                Gravity.TOP | Gravity.END);
        menuParams.setMargins(dp(12), dp(12), dp(12), dp(12));
        tools = new FrameLayout(this);
        LinearLayout right = column();
        LinearLayout left = column();
        // The guide, the hint and the ruler bar stack in the top label column; label() makes each
        // of them start hidden.
        labels = column();
        guide = label();
        hint = label();
        labels.addView(guide);
        labels.addView(hint);
        rulerReadout = label();
        rulerBar = new LinearLayout(this);
        rulerBar.setVisibility(View.GONE);
        rulerBar.addView(rulerReadout);
        rulerBar.addView(toolButton(android.R.drawable.ic_menu_revert, "Убрать последнюю точку",
                view::rulerUndo), dp(44), dp(44));
        rulerBar.addView(toolButton(android.R.drawable.ic_menu_delete, "Сбросить линейку",
                view::rulerReset), dp(44), dp(44));
        rulerBar.addView(toolButton(drawable("nav_close"), "Закрыть линейку", view::stopRuler),
                dp(44), dp(44));
        labels.addView(rulerBar);
        FrameLayout.LayoutParams rightParams = wrap();
        FrameLayout.LayoutParams leftParams = wrap();
        FrameLayout.LayoutParams labelParams = wrap();
        tools.addView(right, rightParams);
        tools.addView(left, leftParams);
        tools.addView(labels, labelParams);
        Runnable place = new ChartPlacement(this, root, chartParams, view, menu, menuParams);
        Runnable columns = new ToolColumns(this, place, view, rightParams, right, leftParams,
                labelParams, left);
        // overlayTools runs its columns step before adding the tools, and fillToolColumns runs its
        // placement step first. Chained as here, the root gets the chart, then the menu, then the
        // tools.
        new ToolsOverlay(this, root, view, tools, columns).run();
        // The wind lies over the chart and under the tools.
        root.addView(wind, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Index 1 puts the wind just above the chart, which has to be the root's first child
        // already. The footer is added last, so it lies over everything.
        LinearLayout footer = column();
        footer.setGravity(Gravity.CENTER_HORIZONTAL);
        footer.addView(attribution);
        footer.addView(wind.bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        footerParams.setMargins(dp(12), 0, dp(12), dp(12));
        root.addView(footer, footerParams);
        // The callback is set before the first fitTools, so later changes to the wind bar keep the
        // tool margin right.
        wind.visibilityChanged = this::fitTools;
        fitTools();
        // An existing satellite base survives a chart change and is attached to the new view. Only
        // when there is none is the saved choice applied, which may create one; the choice is
        // false the first time.
        if (satellite != null) {
            view.setVectorBase(satellite);
            updateAttribution();
        } else {
            setSatellite(screen.getBoolean("satellite", false));
        }
        setContentView(root);
        // toolsShown is applied again because the new tools start visible and the view is new.
        setToolsShown(toolsShown);
        updateGuide();
        updateFollowing();
    }

    /** Places the chart under everything and the menu button over it. */
    void placeChart(FrameLayout root, FrameLayout.LayoutParams chartParams, ChartView view,
            ImageButton menu, FrameLayout.LayoutParams menuParams) {
        // Adding the chart before the menu keeps the button drawn above it.
        root.addView(view, chartParams);
        root.addView(menu, menuParams);
    }

    /** Lays out the columns, then lays the tools over the chart; a tap on the chart toggles them. */
    void overlayTools(FrameLayout root, ChartView view, FrameLayout overlay, Runnable columns) {
        columns.run();
        root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // setToolsShown also passes the new state to the chart.
        view.setOnClickListener(clicked -> setToolsShown(!toolsShown));
    }

    /** Fills the tool columns: zoom on the end side, map tools on the start side, labels on top. */
    void fillToolColumns(Runnable place, ChartView view, FrameLayout.LayoutParams rightParams,
            LinearLayout right, FrameLayout.LayoutParams leftParams,
            FrameLayout.LayoutParams labelParams, LinearLayout left) {
        // The placement runs first, so the chart is in the root before any column is filled.
        place.run();
        rightParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        leftParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        labelParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        rightParams.setMargins(0, 0, dp(12), 0);
        leftParams.setMargins(dp(12), 0, 0, 0);
        // The label column keeps 76 dp from each side, which clears the 52 dp tool buttons with
        // their 12 dp margins.
        labelParams.setMargins(dp(76), dp(16), dp(76), 0);
        // Each zoom step scales by 1.6 and the minus button by 1/1.6 = 0.625, so one press of each
        // brings back the same scale.
        addTool(right, toolButton(android.R.drawable.btn_plus, "Приблизить", () -> view.zoom(1.6)));
        addTool(right, toolButton(android.R.drawable.btn_minus, "Отдалить",
                () -> view.zoom(1 / 1.6)));
        addTool(left, toolButton(drawable("nav_add_point"), "Поставить точку",
                () -> UserDataDialogs.newPoint(this, view, marks)));
        addTool(left, toolButton(android.R.drawable.ic_menu_mylocation, "Моё положение",
                this::locate));
        returnButton = toolButton(android.R.drawable.ic_menu_revert, "Вернуться к прежнему виду",
                () -> {
                    // takeReturn gives the camera from before the last location search, or null;
                    // the button hides in either case.
                    GpsViewTrip.Camera back = trip.takeReturn();
                    if (back != null) view.restoreCamera(back);
                    returnButton.setVisibility(View.GONE);
                });
        returnButton.setVisibility(View.GONE);
        addTool(left, returnButton);
        compassButton = toolButton(android.R.drawable.ic_menu_compass, "Компас", view::toggleCompass);
        addTool(right, compassButton);
        // The compass button turns with the chart's orientation.
        view.setOrientationChanged(compassButton::setRotation);
        addTool(left, toolButton(android.R.drawable.ic_menu_sort_by_size, "Линейка",
                view::startRuler));
        addTool(left, toolButton(android.R.drawable.radiobutton_off_background, "Кольца дальности",
                () -> view.setRangeRingsShown(!view.ringsShown())));
    }

    /** Keeps the tool columns clear of the wind bar while it shows. */
    private void fitTools() {
        // tools must already sit in a FrameLayout so that its params are FrameLayout.LayoutParams;
        // showChart calls this only after adding it. The 64 dp margin clears the 48 dp wind bar
        // plus its 12 dp footer margin.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tools.getLayoutParams();
        params.bottomMargin = wind.windShown() ? dp(64) : 0;
        tools.setLayoutParams(params);
    }

    /** Turns the satellite base on or off and remembers the choice. */
    void setSatellite(boolean on) {
        // The choice is saved first, so showChart restores it for later charts even when nothing
        // changes now.
        screen.edit().putBoolean("satellite", on).apply();
        if (on && satellite == null) {
            // When imagery arrives, the chart is redrawn and the attribution updated.
            satellite = new SatelliteBase(this, () -> {
                chart.invalidate();
                updateAttribution();
            });
            chart.setVectorBase(satellite);
            // Imagery is requested at once. If the chart has no size yet, requestImagery does
            // nothing, and the next loadArea asks again.
            requestImagery();
        } else if (!on && satellite != null) {
            satellite.close();
            satellite = null;
            chart.setVectorBase(null);
        }
        updateAttribution();
    }

    private void requestImagery() {
        // A width of 0 means the view has not been laid out, so there is no viewport to ask for.
        if (satellite != null && chart.getWidth() > 0) {
            satellite.request(chart.satelliteViewport(), chart.metresPerPixel());
        }
    }

    private void updateAttribution() {
        // The attribution shows only while a satellite base exists and holds imagery.
        attribution.setVisibility(satellite != null && satellite.hasImagery() ? View.VISIBLE : View.GONE);
    }

    /** The view settings: layers, imagery opacity, orientation, rings, wind and satellite base. */
    private void viewSettings() {
        LinearLayout content = column();
        content.setPadding(dp(24), dp(4), dp(24), dp(8));
        // One checkbox per layer, in enum order.
        for (ChartAppearance.Layer layer : ChartAppearance.Layer.values()) {
            content.addView(check(layer.label, chart.isLayerVisible(layer),
                    shown -> chart.setLayerVisible(layer, shown)));
        }
        TextView opacity = new TextView(this);
        opacity.setText("Прозрачность подложки");
        content.addView(opacity);
        SeekBar slider = new SeekBar(this);
        slider.setMax(100);
        // The slider runs from 0 to 100 and starts at the chart's current opacity.
        slider.setProgress(chart.imageryOpacity());
        slider.setContentDescription("Прозрачность подложки");
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only changes made by the user are applied, so setting the progress from code does
            // not feed back into the chart.
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                if (user) chart.setImageryOpacity(value);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        content.addView(slider);
        RadioGroup modes = new RadioGroup(this);
        // Labels are picked by the mode's ordinal, so they must stay in the enum's order, and a
        // fifth mode would need a fifth label.
        String[] names = {"Север вверху", "По компасу", "По курсу", "Свой поворот"};
        for (ChartOrientation.Mode mode : ChartOrientation.Mode.values()) {
            RadioButton option = new RadioButton(this);
            option.setText(names[mode.ordinal()]);
            modes.addView(option);
            option.setChecked(chart.orientationMode() == mode);
            option.setOnClickListener(clicked -> chart.selectOrientation(mode));
        }
        content.addView(modes);
        content.addView(check("Кольца дальности", chart.ringsShown(), chart::setRangeRingsShown));
        content.addView(check("Ветер", wind.windShown(), wind::setWind));
        // Unticking calls setSatellite(false), which closes the base and detaches it from the
        // chart.
        content.addView(check("Спутниковая подложка", satellite != null, this::setSatellite));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        new MapDialog(this).setTitle("Вид").setView(scroll).setPositiveButton("Готово", null).show();
    }

    private CheckBox check(String label, boolean checked, Consumer<Boolean> changed) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setChecked(checked);
        // The listener is set after the initial state, so building the box does not call changed.
        box.setOnCheckedChangeListener((button, on) -> changed.accept(on));
        return box;
    }

    private void setToolsShown(boolean shown) {
        // The field is kept even when no tools exist yet, and showChart applies it to the next
        // screen.
        toolsShown = shown;
        if (tools != null) tools.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (chart != null) chart.setToolsShown(shown);
    }

    private void updateGuide() {
        if (chart == null) return;
        String text = chart.guideLabel();
        guide.setText(text);
        guide.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void updateRuler() {
        if (rulerBar == null) return;
        // The bar shows only while the ruler is active. Its text gives the ruler's point count and
        // the distance as RangeRings formats it.
        rulerBar.setVisibility(chart.isRulerActive() ? View.VISIBLE : View.GONE);
        rulerReadout.setVisibility(View.VISIBLE);
        rulerReadout.setText("Точек: " + chart.rulerCount() + " · "
                + RangeRings.distance(chart.rulerMetres()));
    }

    /** One search for the user's position; the chart is centred on it with a way back. */
    private void locate() {
        // Without either location permission the request is sent, and onRequestPermissionsResult
        // calls locate again once one is granted.
        if (!locationAllowed()) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATE_PERMISSIONS);
            return;
        }
        // A running search is cancelled, so only one one-shot search exists at a time.
        if (locating != null) locating.cancel();
        GpsViewTrip.Camera before = chart.captureCamera();
        trip.begin(before);
        locating = new MapLocation(this, new MapLocation.Result() {
            @Override
            public void found(Location location) {
                locating = null;
                showFix(location);
                // The position is always shown. The view moves and the return button appears only
                // when trip.arrive accepts the camera captured before the search.
                if (trip.arrive(before)) {
                    chart.centerOn(location.getLongitude(), location.getLatitude());
                    returnButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void unavailable(String message, boolean canOpenSettings) {
                locating = null;
                // On failure the trip's search is cancelled too, and the problem is shown with a
                // settings button when the location sources can be opened.
                trip.cancelSearch();
                locationProblem(message, canOpenSettings);
            }
        });
        locating.start();
    }

    private boolean locationAllowed() {
        // Either the coarse or the fine permission is enough here.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void showFix(Location location) {
        // Accuracy is NaN when the location has none. The time goes in milliseconds since boot, so
        // 5,000,000,000 ns becomes 5000 ms.
        chart.setLocationFix(location.getLongitude(), location.getLatitude(),
                location.hasAccuracy() ? location.getAccuracy() : Float.NaN,
                location.getElapsedRealtimeNanos() / 1_000_000L);
        chart.updateCourse(location);
        compass.setLocation(location);
    }

    private void locationProblem(String message, boolean canOpenSettings) {
        MapDialog dialog = new MapDialog(this);
        dialog.setTitle("Местоположение").setMessage(message).setNegativeButton("Закрыть", null);
        if (canOpenSettings) {
            dialog.setPositiveButton("Настройки", (clicked, which) -> startOrWarn(
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), -1));
        }
        dialog.show();
    }

    /** Keeps fixes coming while the chart needs them: a guide, a course mode or range rings. */
    private void updateFollowing() {
        // Called after anything that changes these conditions, this starts or stops at most one
        // continuous MapLocation; calling it again in the same state does nothing.
        boolean needed = resumed && chart != null && locationAllowed()
                && (chart.hasGuide() || chart.needsCourse() || chart.ringsShown());
        if (needed && following == null) {
            following = new MapLocation(this, new MapLocation.Result() {
                @Override
                public void found(Location location) {
                    showFix(location);
                }

                @Override
                public void unavailable(String message, boolean canOpenSettings) {
                    // On failure following is cleared, so a later call can start updates again,
                    // and the chart drops its last guide position.
                    following = null;
                    chart.clearGuideFix();
                    Toast.makeText(MapActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }, true);
            following.start();
        } else if (!needed && following != null) {
            following.cancel();
            following = null;
            chart.clearGuideFix();
        }
    }

    private void openMenu() {
        MapLibrary.drawer(this, session.title, this::viewSettings, this::showLibrary,
                () -> UserDataDialogs.tracks(this, chart, marks), this::downloads,
                () -> UserDataDialogs.newPoint(this, chart, marks),
                () -> UserDataDialogs.points(this, chart, marks), () -> {
                    // showLibrary runs before checkUpdate because checkUpdate writes to
                    // library.status and needs the page to exist.
                    showLibrary();
                    checkUpdate();
                });
    }

    /** Asked by the chart for the area it shows next; read off the main thread. */
    private void loadArea(double[] bounds) {
        // The view, its camera version and the session are captured now, so a read whose camera or
        // session has changed by the time it finishes is thrown away.
        ChartView view = chart;
        // Imagery is requested for the new viewport along with the chart data.
        requestImagery();
        long version = view.cameraVersion();
        BooleanSupplier stale = () -> view.cameraVersion() != version;
        ChartSession current = session;
        List<CatalogClient.Area> installed = current.areas();
        // The area to name in the hint is found here on the main thread from the view's centre and
        // visible bounds; a session without a catalog never shows a hint.
        CatalogClient.Area missing = current.catalog == null ? null : AtlasCoverage.missing(
                installed, current.catalog, view.centerLongitude(), view.centerLatitude(),
                view.visibleBounds());
        // Points are read only when the requested bounds span at most POINTS_SPAN degrees of
        // longitude, so 0.2 wide reads them and 0.3 wide does not. Sections are used when there is
        // more than one sheet, and the first sheet's area is the preferred one.
        areaWorker.execute(new AreaReading(this, stale, current, bounds, installed,
                current.sheets.get(0).area, bounds[2] - bounds[0] <= POINTS_SPAN,
                current.sheets.size() > 1, current.catalog != null, POINT_BUDGET, hint, missing));
    }

    void readArea(BooleanSupplier stale, ChartSession current, double[] bounds,
            List<CatalogClient.Area> installed, CatalogClient.Area preferred, boolean points,
            boolean sectioned, boolean hintWanted, int budget, TextView label,
            CatalogClient.Area missing) {
        // Runs on areaWorker. A stop check that sees a moved camera throws CancellationException,
        // which is a RuntimeException, so it lands in the catch.
        ChartFrame frame;
        try {
            frame = current.read(stale, bounds, installed, preferred, points, sectioned, budget);
        } catch (IOException | RuntimeException failed) {
            runOnUiThread(() -> {
                // A failure is reported to the chart only when the read is still current, so a
                // cancelled read, whose camera has changed, stays silent.
                if (!stale.getAsBoolean() && current == session) chart.areaReadFailed();
            });
            return;
        }
        // The hint text is built on the worker; when no area is missing it is empty, which hides
        // the label.
        String text = missing == null ? ""
                : "Участок «" + missing.title + "» не установлен · Загрузка карт";
        runOnUiThread(() -> {
            // Checked again on the main thread, because the camera or the session may have changed
            // while the result was being posted.
            if (stale.getAsBoolean() || current != session) return;
            chart.setData(frame.features, frame.images, frame.satellite, frame.relief,
                    frame.reliefOpacity, frame.water);
            // Only sessions with a catalog touch the hint label.
            if (hintWanted) {
                label.setText(text);
                label.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
    }

    /** Runs a store change off the main thread; done gets null or the failure's message. */
    void updateUserData(UserDataDialogs.Action action, Consumer<String> done) {
        // Every change goes through the one dataWorker, so changes reach the store in the order
        // they were asked for.
        dataWorker.execute(() -> {
            String error = null;
            try {
                action.run();
            } catch (IOException failed) {
                // A failure without a message still yields a text, so done gets null only on
                // success.
                error = failed.getMessage() == null ? "Не удалось сохранить" : failed.getMessage();
            }
            String result = error;
            runOnUiThread(() -> done.accept(result));
        });
    }

    void chooseTrack() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        try {
            // startActivityForResult throws when no app can pick files; that is caught and shown
            // as a toast.
            startActivityForResult(pick, PICK_GPX);
        } catch (RuntimeException failed) {
            Toast.makeText(this, "Выбор файлов недоступен", Toast.LENGTH_LONG).show();
        }
    }

    void toggleTrackRecording() {
        // A running recording is stopped at once. Starting one needs precise location and, from
        // API 33, the notification permission.
        if (TrackRecorderService.isRecording(this)) {
            TrackRecorderService.finish(this);
            return;
        }
        List<String> missing = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Fine and coarse location are asked for together.
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (missing.isEmpty()) {
            TrackRecorderService.start(this);
        } else {
            requestPermissions(missing.toArray(new String[0]), RECORD_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Only the location grant decides the outcome: locate runs again when either location
        // permission is now held.
        if (requestCode == LOCATE_PERMISSIONS) {
            if (locationAllowed()) {
                locate();
            } else {
                Toast.makeText(this, "Без доступа к местоположению положение не найти",
                        Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (requestCode != RECORD_PERMISSIONS) return;
        // Recording starts once precise location is granted, whatever the answer about
        // notifications was.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            TrackRecorderService.start(this);
        } else {
            Toast.makeText(this, "Для записи трека разрешите точное местоположение",
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Writes the track as GPX into the shared folder, then shares it or saves it where picked. */
    void sendTrack(UserMarks.Track track, boolean share) {
        // Each export gets its own random folder, so tracks with the same name never overwrite
        // each other. Slashes and backslashes in the name become underscores, so the name a/b
        // gives a_b.gpx.
        File file = new File(new File(SharedFileProvider.root(this), UUID.randomUUID().toString()),
                track.name.replaceAll("[/\\\\]", "_") + ".gpx");
        dataWorker.execute(() -> {
            String error = null;
            // The folder is made on the worker. If it cannot be made, opening the stream fails and
            // that failure is reported below.
            file.getParentFile().mkdirs();
            try (OutputStream output = new FileOutputStream(file)) {
                UserMarks.exportTrack(track, output);
            } catch (IOException | RuntimeException failed) {
                error = "Не удалось подготовить GPX: " + failed.getMessage();
            }
            String result = error;
            runOnUiThread(() -> {
                if (result != null) {
                    Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                } else if (share) {
                    Uri uri = SharedFileProvider.uri(this, file);
                    Intent send = new Intent(Intent.ACTION_SEND).setType("application/gpx+xml")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .putExtra(Intent.EXTRA_SUBJECT, track.name)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The URI is also put in ClipData, so the read grant reaches the app picked in
                    // the chooser.
                    send.setClipData(ClipData.newRawUri(track.name, uri));
                    startOrWarn(Intent.createChooser(send, "Отправить трек"), -1);
                } else {
                    // Saving first asks for a place; onActivityResult copies this file there when
                    // the SAVE_GPX result returns.
                    pendingExport = file;
                    startOrWarn(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/gpx+xml")
                            .putExtra(Intent.EXTRA_TITLE, file.getName()), SAVE_GPX);
                }
            });
        });
    }

    /**
     * A negative request code starts the activity without a result coming back. A
     * RuntimeException, such as having no app for the intent, becomes a toast.
     */
    private void startOrWarn(Intent intent, int request) {
        try {
            startActivityForResult(intent, request);
        } catch (RuntimeException failed) {
            Toast.makeText(this, "Нет приложения для этого действия", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI is ignored.
        Uri uri = data == null ? null : data.getData();
        if (resultCode != RESULT_OK || uri == null) return;
        if (requestCode == PICK_GPX) {
            // A one-element array lets the worker lambda hand the import result to the done
            // lambda; it is read only when error is null.
            UserMarks.ImportResult[] imported = new UserMarks.ImportResult[1];
            updateUserData(() -> {
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    // A null stream is turned into an IOException, so it is reported like any
                    // other read error.
                    if (input == null) throw new IOException("Файл недоступен");
                    imported[0] = marks.importGpx(input);
                }
            }, error -> {
                Toast.makeText(this, error != null ? error : "Импортировано: точек "
                        + imported[0].points + ", треков " + imported[0].tracks,
                        Toast.LENGTH_LONG).show();
                if (chart != null) chart.invalidate();
            });
        } else if (requestCode == SAVE_GPX && pendingExport != null) {
            File source = pendingExport;
            // pendingExport is cleared before the copy is queued, so a later SAVE_GPX result
            // cannot copy the same file again.
            pendingExport = null;
            updateUserData(() -> {
                try (InputStream input = new FileInputStream(source);
                     OutputStream output = getContentResolver().openOutputStream(uri)) {
                    if (output == null) throw new IOException("Файл недоступен");
                    input.transferTo(output);
                }
            }, error -> Toast.makeText(this, error != null ? error : "GPX сохранён",
                    Toast.LENGTH_LONG).show());
        }
    }

    private int drawable(String name) {
        // getIdentifier returns 0 when the package has no drawable with that name.
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    private ImageButton toolButton(int icon, String description, Runnable action) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon);
        button.setScaleType(ImageButton.ScaleType.FIT_CENTER);
        button.setContentDescription(description);
        button.setTooltipText(description);
        // Every tool button shares the same rounded white face with a 1 dp border.
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(UiColors.WHITE);
        surface.setCornerRadius(dp(14));
        surface.setStroke(dp(1), UiColors.BORDER);
        button.setBackground(surface);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setOnClickListener(clicked -> action.run());
        return button;
    }

    private void addTool(LinearLayout column, View tool) {
        // Tools are 52 dp squares, spaced 4 dp above and below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(52), dp(52));
        params.setMargins(0, dp(4), 0, dp(4));
        column.addView(tool, params);
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    private TextView label() {
        TextView text = new TextView(this);
        text.setTextSize(14);
        text.setTextColor(UiColors.NAVY);
        text.setBackgroundColor(0xE6FFFFFF);
        text.setPadding(dp(10), dp(6), dp(10), dp(6));
        // Labels start hidden; callers show them once they have text.
        text.setVisibility(View.GONE);
        return text;
    }

    private static FrameLayout.LayoutParams wrap() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        return MapLibrary.dp(this, value);
    }

    /** An open chart: its sheets (one per installed area, or one for a single chart). */
    static final class ChartSession {
        /**
         * id keys the saved viewport, and title is shown in the side menu.
         */
        final String id;
        final String title;
        final double[] bounds;
        final List<Sheet> sheets;
        /** Catalog areas a hint may name where the view leaves the installed ones, or null. */
        final List<CatalogClient.Area> catalog;

        ChartSession(String id, String title, double[] bounds, List<ChartPart> parts,
                ChartWaterMask mask) {
            // A single-chart session: its parts go into one sheet with no area and no bounds, and
            // with no catalog no hint is ever shown.
            this(id, title, bounds, Collections.singletonList(new Sheet(null, parts, mask)), null);
        }

        ChartSession(String id, String title, double[] bounds, List<Sheet> sheets,
                List<CatalogClient.Area> catalog) {
            this.id = id;
            this.title = title;
            this.bounds = bounds;
            this.sheets = sheets;
            this.catalog = catalog;
        }

        /** Lets go of the chart files the session reads. */
        void close() {
            for (Sheet sheet : sheets) {
                for (ChartPart part : sheet.parts) {
                    // Parts read from a SampleChart have no source and hold no open file.
                    if (part.source == null) continue;
                    // Each AT5 part closes its source, then its catalog, then its channel; an
                    // error while closing the channel is dropped.
                    part.source.close();
                    if (part.catalog != null) part.catalog.close();
                    try {
                        part.channel.close();
                    } catch (IOException ignored) {
                        // A channel that fails to close is gone with the session either way.
                    }
                }
            }
        }

        /**
         * Only sheets with an area are listed, so a single-chart session gives an empty list.
         */
        List<CatalogClient.Area> areas() {
            List<CatalogClient.Area> areas = new ArrayList<>();
            for (Sheet sheet : sheets) if (sheet.area != null) areas.add(sheet.area);
            return areas;
        }

        /**
         * Reads the parts that meet the bounds into one frame. With several sheets each becomes a
         * FlatMapRenderer section, the one under the view centre (the preferred one first) on top.
         */
        ChartFrame read(BooleanSupplier stop, double[] bounds, List<CatalogClient.Area> installed,
                CatalogClient.Area preferred, boolean points, boolean sectioned, int budget)
                throws IOException {
            ChartFrame frame = new ChartFrame();
            // Without sections, the first sheet is read straight into the frame.
            if (!sectioned) {
                sheets.get(0).read(stop, bounds, points, budget, frame);
                return frame;
            }
            // The centre of the requested bounds picks the top area: bounds of {49, 52, 51, 54}
            // give longitude 50 and latitude 53.
            double lon = (bounds[0] + bounds[2]) / 2;
            double lat = (bounds[1] + bounds[3]) / 2;
            CatalogClient.Area top = AtlasCoverage.at(installed, preferred, lon, lat);
            List<FlatMapRenderer.Section> sections = new ArrayList<>();
            for (Sheet sheet : sheets) {
                // Sheets that do not meet the bounds are skipped, and each of the others is read
                // into a frame of its own.
                if (!AtlasCoverage.intersects(sheet.bounds, bounds)) continue;
                ChartFrame part = new ChartFrame();
                sheet.read(stop, bounds, points, budget, part);
                FlatMapRenderer.Section section = new FlatMapRenderer.Section(part.features,
                        part.relief, part.water, sheet.bounds);
                // The match is by identity, so top must be one of the Area objects taken from this
                // session's sheets, as installed and preferred are.
                if (sheet.area == top) sections.add(0, section);
                else sections.add(section);
            }
            frame.features.sections = sections;
            // In a sectioned frame only the opacity comes from the first sheet; the water and
            // relief images travel in each section.
            frame.reliefOpacity = sheets.get(0).textureOpacity;
            return frame;
        }
    }

    /** One chart's parts with the data that belongs to the whole chart. */
    static final class Sheet {
        final CatalogClient.Area area;
        final List<ChartPart> parts;
        final ChartWaterMask mask;
        /**
         * Starts as the area's bounds, or null without an area; Sheet.of replaces it with the
         * bounds of the chart's first part.
         */
        double[] bounds;
        ChartView.TileImage base;
        ChartView.TileImage texture;
        /**
         * A percentage from 0 to 100; texture.json may lower it.
         */
        int textureOpacity = 100;

        Sheet(CatalogClient.Area area, List<ChartPart> parts, ChartWaterMask mask) {
            this.area = area;
            this.parts = parts;
            this.mask = mask;
            bounds = area == null ? null : area.bounds;
        }

        /** A downloaded chart: its map and detail tiles, water mask, water base and texture. */
        static Sheet of(DeviceChart chart) throws IOException {
            List<ChartPart> parts = new ArrayList<>();
            // map.ebv.gz is always the first part, so its bounds become the sheet's. Detail tiles
            // are added only when the chart has them.
            parts.add(new ChartPart(SampleChart.read(chart.resource("map.ebv.gz"))));
            for (DeviceChart.Tile tile : chart.tiles) {
                if (chart.hasResource(tile.name)) {
                    parts.add(new ChartPart(SampleChart.read(chart.resource(tile.name))));
                }
            }
            Sheet sheet = new Sheet(chart.area, parts,
                    ChartWaterMask.read(chart.resource("water-mask.bin")));
            sheet.bounds = parts.get(0).sample.bounds;
            sheet.base = image(chart.resource("water-base.png"), sheet.bounds);
            try (InputStream input = chart.resource("texture.json")) {
                JSONObject placement = new JSONObject(
                        new String(input.readAllBytes(), StandardCharsets.UTF_8));
                JSONArray box = placement.getJSONArray("bounds");
                sheet.texture = image(chart.resource("texture.webp"), new double[] {
                        box.getDouble(0), box.getDouble(1), box.getDouble(2), box.getDouble(3)});
                // The opacity defaults to 100 and is clamped to the range 0 to 100, so 150 gives
                // 100 and -5 gives 0.
                sheet.textureOpacity = Math.max(0, Math.min(100, placement.optInt("opacity", 100)));
            } catch (JSONException broken) {
                // Broken JSON is reported with the same damaged-chart message as an image that
                // cannot be decoded.
                throw new IOException("Карта повреждена. Загрузите её снова.", broken);
            }
            return sheet;
        }

        /** An image stretched over west, south, east, north degrees, as Mercator metres. */
        private static ChartView.TileImage image(InputStream input, double[] box) throws IOException {
            Bitmap bitmap;
            try (InputStream stream = input) {
                // The caller's stream is closed here even when decoding fails.
                bitmap = BitmapFactory.decodeStream(stream);
            }
            // decodeStream returns null for data it cannot decode, and that is treated as a
            // damaged chart.
            if (bitmap == null) throw new IOException("Карта повреждена. Загрузите её снова.");
            // Longitudes go straight to Mercator metres, while latitudes are projected first; all
            // four values are then rounded to whole metres.
            return new ChartView.TileImage(bitmap, (int) Math.round(ChartView.toMercator(box[0])),
                    (int) Math.round(ChartView.toMercator(ChartView.project(box[1]))),
                    (int) Math.round(ChartView.toMercator(box[2])),
                    (int) Math.round(ChartView.toMercator(ChartView.project(box[3]))));
        }

        void read(BooleanSupplier stop, double[] bounds, boolean points, int budget,
                ChartFrame frame) throws IOException {
            // The sheet's shared data goes into the frame first; then each part adds its features.
            frame.features.waterMask = mask;
            frame.water = base;
            frame.relief = texture;
            frame.reliefOpacity = textureOpacity;
            // One name set, one visit counter and one point budget serve every part of this sheet.
            // A name placed from the map is therefore not placed again from a detail tile, and the
            // budget covers all parts together. Each sheet read starts fresh ones.
            Set<String> named = new HashSet<>();
            int[] visited = {0};
            int[] remaining = {budget};
            for (ChartPart part : parts) {
                part.read(stop, points, mask != null, named, bounds, visited, remaining, frame);
            }
        }
    }

    /** What one area read hands to ChartView.setData. */
    static final class ChartFrame {
        final FlatMapRenderer.Features features = new FlatMapRenderer.Features();
        final List<ChartView.TileImage> images = new ArrayList<>();
        /**
         * Set when a raster part has supplied imagery tiles in images.
         */
        boolean satellite;
        ChartView.TileImage relief;
        int reliefOpacity = 100;
        ChartView.TileImage water;
    }

    /** One readable piece of a chart: the bundled or a downloaded EBV chart or detail tile. */
    static final class ChartPart {
        /** At most this many imagery tiles go into one frame. */
        private static final int TILE_LIMIT = 48;
        /**
         * Exactly one of sample, vector and raster is set. source and channel are set only for AT5
         * parts, and catalog only for licensed ones.
         */
        final SampleChart sample;
        final At5Vector vector;
        final At5Raster raster;
        final ChartSource source;
        final FileChannel channel;
        final MapCatalog catalog;

        ChartPart(SampleChart sample) {
            this(sample, null, null, null, null, null);
        }

        private ChartPart(SampleChart sample, At5Vector vector, At5Raster raster, ChartSource source,
                FileChannel channel, MapCatalog catalog) {
            this.sample = sample;
            this.vector = vector;
            this.raster = raster;
            this.source = source;
            this.channel = channel;
            this.catalog = catalog;
        }

        /**
         * An AT5 chart file, read as it is or, with a catalog entry, through the licence's
         * decryption: CoastTexture imagery or vector features.
         */
        static ChartPart of(File file, MapCatalog catalog, MapCatalog.Entry entry) throws IOException {
            // The channel is closed here if the source or the reader cannot be made. On success
            // the part owns it, and ChartSession.close closes it.
            FileChannel channel = FileChannel.open(file.toPath());
            try {
                ChartSource source = new ChartSource(channel, catalog, entry);
                return At5Raster.isRaster(source)
                        ? new ChartPart(null, null, new At5Raster(source), source, channel, catalog)
                        : new ChartPart(null, new At5Vector(source), null, source, channel, catalog);
            } catch (IOException | RuntimeException failed) {
                channel.close();
                throw failed;
            }
        }

        /** West, south, east, north in degrees. */
        double[] bounds() {
            if (sample != null) return sample.bounds;
            if (vector != null) return vector.bounds();
            // Raster bounds come in Mercator metres and are turned back into degrees, with
            // latitudes going through inverse.
            int[] metres = raster.bounds();
            return new double[] {ChartView.fromMercator(metres[0]),
                    ChartView.inverse(ChartView.fromMercator(metres[1])),
                    ChartView.fromMercator(metres[2]), ChartView.inverse(ChartView.fromMercator(metres[3]))};
        }

        void read(BooleanSupplier stop, boolean points, boolean maskGiven, Set<String> named,
                double[] bounds, int[] visited, int[] remaining, ChartFrame frame)
                throws IOException {
            Consumer<At5Vector.Feature> file = new FeatureFiling(this, stop, points, maskGiven,
                    named, bounds, visited, remaining, frame);
            // A sample part passes the bounds to its own forEach; AT5 parts are first clipped to
            // their own extent.
            if (sample != null) {
                sample.forEach(bounds, file);
                return;
            }
            double[] own = bounds();
            if (!AtlasCoverage.intersects(own, bounds)) return;
            // The read covers only the overlap: an own extent of {49, 52, 51, 54} and requested
            // bounds of {50, 53, 52, 55} give west 50, south 53, east 51 and north 54.
            double west = Math.max(own[0], bounds[0]), south = Math.max(own[1], bounds[1]);
            double east = Math.min(own[2], bounds[2]), north = Math.min(own[3], bounds[3]);
            if (vector != null) {
                vector.read(west, south, east, north, file);
                return;
            }
            // The frame is marked as satellite imagery as soon as a raster part is read, even if
            // no tile comes back.
            frame.satellite = true;
            for (At5Raster.Tile tile : raster.tiles(ChartView.toMercator(west),
                    ChartView.toMercator(ChartView.project(south)), ChartView.toMercator(east),
                    ChartView.toMercator(ChartView.project(north)), TILE_LIMIT)) {
                // The stop check runs before each tile, so a moved camera ends the read between
                // tiles.
                if (stop.getAsBoolean()) throw new CancellationException();
                frame.images.add(new ChartView.TileImage(Bitmap.createBitmap(
                        raster.readArgb(tile), At5Raster.TILE_SIZE, At5Raster.TILE_SIZE,
                        Bitmap.Config.ARGB_8888),
                        tile.west, tile.south, tile.east, tile.north));
            }
        }

        /**
         * Files one feature under its layer. Point features are kept only when points are wanted,
         * inside the bounds and within the remaining budget; a name already placed is not placed
         * again; shore boundaries are dropped when the chart brings its own water mask.
         */
        void fileFeature(BooleanSupplier stop, boolean points, boolean maskGiven,
                Set<String> named, double[] bounds, int[] visited, int[] remaining,
                ChartFrame frame, At5Vector.Feature feature) {
            // Every feature is counted, whether it is kept or dropped, and the stop check runs at
            // counts 0, 64, 128 and so on.
            if ((visited[0]++ & 63) == 0 && stop.getAsBoolean()) throw new CancellationException();
            if (maskGiven && ChartWaterMask.boundary(feature)) return;
            ChartAppearance.Layer layer = ChartAppearance.Layer.of(feature);
            // Only kind 1 features go through the point rules and the budget; all other features
            // are filed whatever the budget.
            if (feature.kind == 1) {
                double[] at = feature.paths[0];
                // A label is added to named only after the earlier checks pass, so a point outside
                // the bounds or over budget does not block the same name elsewhere. Only labelled
                // OBJECTS points are deduplicated.
                if (!points || remaining[0] <= 0 || !AtlasCoverage.contains(bounds, at[0], at[1])
                        || layer == ChartAppearance.Layer.OBJECTS && feature.label != null
                        && !feature.label.isEmpty() && !named.add(feature.label)) return;
                // With a budget of 2, two points get in and the third finds 0 and is dropped.
                remaining[0]--;
            }
            frame.features.add(layer, feature);
        }
    }
}
