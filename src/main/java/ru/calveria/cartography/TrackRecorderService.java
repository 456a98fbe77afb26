/*
 * Records a GPS track in a foreground service. Each accepted fix is appended to a TrackJournal
 * file in app storage, shown as a live preview through UserMarks, and summarised in an ongoing
 * notification. The existence of the journal file is the "recording" flag. start and finish send
 * intents. onStartCommand promotes the service to the foreground and posts command to the shared
 * worker thread, which opens the journal, subscribes to GPS on that thread's looper and starts the
 * heartbeat. complete and storageError end the recording, and every state change is announced with
 * the CHANGED broadcast.
 */
package ru.calveria.cartography;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Foreground service that records a GPS track into a {@link TrackJournal}.
 * Journal and subscription state is only touched on one shared worker thread.
 */
public final class TrackRecorderService extends Service implements LocationListener {

    /** Broadcast sent whenever the recording state changes. */
    static final String CHANGED = "ru.calveria.cartography.TRACK_RECORDING_CHANGED";
    /**
     * Key of the optional user-facing text carried by the CHANGED broadcast; changed omits it when
     * there is no message.
     */
    static final String EXTRA_MESSAGE = "message";

    /**
     * One id for the foreground notification and every status update, so showStatus replaces the
     * notification in place.
     */
    private static final int NOTIFICATION = 4101;
    private static final String CHANNEL = "track-recording";
    /**
     * An intent carrying neither action, such as the null intent of a sticky restart, resumes work
     * only while the journal file exists.
     */
    private static final String START = "record";
    private static final String FINISH = "finish";
    /**
     * A gap longer than this without an accepted fix makes the heartbeat show "waiting" and makes
     * the next stored point start a new segment.
     */
    private static final long STALE_GAP_MS = 45_000L;
    /**
     * Minimum spacing between status updates triggered by new points.
     */
    private static final long NOTICE_INTERVAL_MS = 10_000L;

    /** One worker thread shared by all service instances in this process. */
    private static Handler serial;

    /** Lazily creates the shared worker handler. */
    private static synchronized Handler serialWorker() {
        // The handler is shared across instances, so a new instance's commands queue behind the
        // cleanup that onDestroy posted for the old instance.
        if (serial == null) {
            HandlerThread thread = new HandlerThread("GPS-трек");
            thread.start();
            serial = new Handler(thread.getLooper());
        }
        return serial;
    }

    private static File path(Context context) {
        // Existence of this file is what isRecording reports.
        return new File(context.getFilesDir(), "active-gps-track.ebt");
    }

    static boolean isRecording(Context context) {
        // Stays true from journal creation until complete deletes the file; storageError leaves it
        // in place.
        return path(context).isFile();
    }

    static void start(Context context) {
        // Any RuntimeException from the platform, such as a refused background start, becomes a
        // broadcast message instead of propagating.
        try {
            context.startForegroundService(
                    new Intent(context, TrackRecorderService.class)
                            .setAction(START)
            );
        } catch (RuntimeException e) {
            changed(context, "Не удалось запустить запись GPS. "
                    + "Откройте карту и проверьте разрешение.");
        }
    }

    static void finish(Context context) {
        try {
            // A plain start is enough here because onStartCommand skips startForeground for
            // FINISH.
            context.startService(
                    new Intent(context, TrackRecorderService.class)
                            .setAction(FINISH)
            );
        } catch (RuntimeException e) {
            changed(context, "Откройте карту, чтобы завершить запись трека.");
        }
    }

    private static void changed(Context context, String message) {
        // Restricting the package keeps the broadcast inside this app.
        Intent intent = new Intent(CHANGED).setPackage(context.getPackageName());
        if (message != null) {
            intent.putExtra(EXTRA_MESSAGE, message);
        }
        context.sendBroadcast(intent);
    }

    private LocationManager gps;
    private NotificationManager notifications;
    private Handler worker;
    private TrackJournal journal;
    private UserMarks marks;
    private UserMarks.LiveTrack preview;
    private boolean listening;
    /**
     * Starts true so the first stored point after subscribing opens a segment.
     */
    private boolean breakSegment = true;
    /**
     * Written by onDestroy on the main thread and read on the worker.
     */
    private volatile boolean destroyed;
    /**
     * Elapsed-realtime millis of the last accepted fix; 0 means none since subscribing or since
     * the provider was disabled.
     */
    private long lastGoodElapsed;
    private long lastNotice;
    /**
     * Callbacks outside command stop with this id, so stopSelfResult succeeds only if no newer
     * start request has arrived.
     */
    private volatile int latestStart;
    private String lastText;

    /**
     * Runs on the worker every 15 s while listening; it reschedules itself and unsubscribe removes
     * it.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (destroyed || !listening) {
                return;
            }
            // Permission can be revoked during recording; the points gathered so far are then
            // saved and the service stops.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                recoverOrStop(latestStart,
                        "Доступ к точному местоположению отключён.");
                return;
            }
            // Example: last fix at 100000 ms and now 146000 gives a gap of 46000, which exceeds
            // 45000, so the status is stale.
            boolean stale = lastGoodElapsed == 0L
                    || SystemClock.elapsedRealtime() - lastGoodElapsed > STALE_GAP_MS;
            if (stale) {
                breakSegment = true;
            }
            String text;
            try {
                text = stale ? "Ожидание GPS" : "Идёт запись";
                if (!gps.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    text = "GPS выключен";
                }
            } catch (SecurityException e) {
                recoverOrStop(latestStart,
                        "Доступ к GPS отключён.");
                return;
            }
            // journal is non-null here, because unsubscribe clears listening before either path
            // closes the journal.
            showStatus(text + " · точек " + journal.count);
            worker.postDelayed(this, 15_000L);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        worker = serialWorker();
        gps = getSystemService(LocationManager.class);
        notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL,
                "Запись GPS-трека",
                NotificationManager.IMPORTANCE_LOW));
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        latestStart = startId;
        boolean finish = intent != null && FINISH.equals(intent.getAction());
        boolean start = intent != null && START.equals(intent.getAction());
        // A null intent comes from a sticky restart; with no journal file there is nothing to
        // resume.
        if (!finish && !start && !isRecording(this)) {
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        // Every path except FINISH, including a sticky restart, came through
        // startForegroundService and must call startForeground.
        if (!finish) {
            try {
                Notification first = notification("Ожидание GPS");
                // From API 29 the location service type is passed explicitly.
                if (Build.VERSION.SDK_INT >= 29) {
                    startForeground(NOTIFICATION, first,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else {
                    startForeground(NOTIFICATION, first);
                }
            } catch (RuntimeException e) {
                // Posted rather than run directly so that journal access stays on the worker
                // thread.
                worker.post(() -> recoverOrStop(startId,
                        "Для записи включите геолокацию "
                                + "и разрешите точное местоположение."));
                return START_NOT_STICKY;
            }
        }
        worker.post(() -> command(startId, start, finish));
        return finish ? START_REDELIVER_INTENT : START_STICKY;
    }

    /** Mutates all journal and subscription state on the one tracker thread. */
    private void command(int startId, boolean start, boolean finish) {
        if (destroyed) {
            return;
        }
        try {
            // Only a START may create the journal, so a restart or FINISH never begins a fresh
            // recording.
            if (journal == null) {
                journal = TrackJournal.open(path(this), start);
            }
            if (journal == null) {
                end(startId, null);
                return;
            }
            // A finishing marker read from the header means an earlier completion was interrupted,
            // so it is resumed instead of recording more.
            if (finish || journal.finishing) {
                complete(startId, null);
                return;
            }
            // A repeated START while already subscribed changes nothing.
            if (listening) {
                return;
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                complete(startId, "Для записи требуется точное местоположение.");
                return;
            }
            if (gps == null || !gps.getAllProviders()
                    .contains(LocationManager.GPS_PROVIDER)) {
                complete(startId, "На устройстве недоступен GPS.");
                return;
            }
            /* Install the live preview before any callback appends a point. */
            marks = new UserMarks(this);
            // Seeded with the segments already on disk, so a resumed recording shows its earlier
            // points.
            preview = new UserMarks.LiveTrack(
                    journal.id.toString(), journal.segments()
            );
            marks.showLive(preview);
            // Updates come every 2 s with no distance filter and are delivered on the worker
            // looper, so onLocationChanged shares command's thread and needs no locking.
            gps.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    2_000L, 0.0f, this, worker.getLooper()
            );
            listening = true;
            // Resets make the first fix after (re)subscribing open a new segment and force the
            // first status to be posted.
            breakSegment = true;
            lastGoodElapsed = 0L;
            lastText = null;
            // Posts the first status immediately and schedules the next heartbeat.
            heartbeat.run();
            changed(this, !gps.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? "GPS выключен. Запись ожидает включения геолокации."
                    : null);
        } catch (SecurityException | IllegalArgumentException e) {
            recoverOrStop(startId,
                    "Доступ к GPS потерян. Проверьте разрешение "
                            + "и настройки местоположения.");
        } catch (IOException e) {
            // Raised by opening or reading the journal.
            storageError(startId, e);
        }
    }

    @Override public void onLocationChanged(Location location) {
        if (destroyed || !listening || journal == null || journal.finishing) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Converts to millis to compare with elapsedRealtime. Fixes are rejected if they are out
        // of order, older than 20 s (fixed 79000 with now 100000), from more than 1 s in the
        // future, or less accurate than 65 m.
        long fixed = location.getElapsedRealtimeNanos() / 1_000_000L;
        if (fixed <= lastGoodElapsed || now - fixed > 20_000L
                || fixed > now + 1_000L || !location.hasAccuracy()
                || !Float.isFinite(location.getAccuracy())
                || location.getAccuracy() > 65.0f) {
            return;
        }
        double lon = location.getLongitude();
        double lat = location.getLatitude();
        if (!Double.isFinite(lon) || Math.abs(lon) > 180
                || !Double.isFinite(lat) || Math.abs(lat) > 90) {
            return;
        }
        // Example: the previous fix at 50000 and this one at 96000 differ by 46000 ms, so a new
        // segment starts.
        if (lastGoodElapsed > 0 && fixed - lastGoodElapsed > STALE_GAP_MS) {
            breakSegment = true;
        }
        // Updated before the duplicate and distance checks, so a stationary device still counts as
        // fresh for the heartbeat.
        lastGoodElapsed = fixed;
        // After a restart the last values come from the final record on disk, so a redelivered fix
        // is not stored twice.
        if (journal.count != 0 && location.getTime() == journal.lastTime
                && lon == journal.lastLon && lat == journal.lastLat) {
            return;
        }
        if (!breakSegment && journal.count > 0) {
            float[] distance = new float[1];
            Location.distanceBetween(journal.lastLat, journal.lastLon,
                    lat, lon, distance);
            // Half the accuracy, clamped to 3–12 m. Accuracy 10 gives 5 m; 40 gives 12 m; 4 gives
            // 3 m.
            float threshold = Math.max(3f,
                    Math.min(12f, location.getAccuracy() * 0.5f));
            if (distance[0] < threshold) {
                return;
            }
        }
        try {
            // Writing to the journal first means the preview only ever shows persisted points.
            journal.append(breakSegment, location.getTime(), lon, lat);
            preview.add(breakSegment, lon, lat);
            marks.showLive(preview);
            changed(this, null);
            // Cleared only after a successful append, so a failed write keeps the break for the
            // next point.
            breakSegment = false;
            if (journal.count == 1 || now - lastNotice > NOTICE_INTERVAL_MS) {
                showStatus("Идёт запись · точек " + journal.count);
            }
            // append refuses anything past this count, so the recording is completed at the limit.
            if (journal.count == TrackJournal.MAX_POINTS) {
                complete(latestStart,
                        "Достигнут предел длины записи.");
            }
        } catch (IOException e) {
            storageError(latestStart, e);
        }
    }

    @Override public void onProviderDisabled(String provider) {
        if (!listening || destroyed) {
            return;
        }
        // Forces a segment break and a stale status until fixes return.
        breakSegment = true;
        lastGoodElapsed = 0L;
        showStatus("GPS выключен · точек " + journal.count);
    }

    @Override public void onProviderEnabled(String provider) {}

    @Override public void onStatusChanged(String provider, int status,
                                          Bundle extras) {}

    /** Marks the journal finished, saves the recorded track and deletes the journal. */
    private void complete(int startId, String message) throws IOException {
        unsubscribe();
        // The marker is persisted before saving, so if the process dies here, command sees
        // finishing and completes again.
        journal.markFinished();
        if (marks == null) {
            marks = new UserMarks(this);
        }
        String result;
        // An empty journal is not saved.
        if (journal.count == 0) {
            result = "Трек пуст: координаты GPS не получены.";
        } else {
            // Uses the device's default time zone for the recording's start time.
            String date = new SimpleDateFormat(
                    "dd.MM.yyyy HH:mm", Locale.ROOT)
                    .format(new Date(journal.started));
            // The journal id is the same on every retry of an interrupted completion.
            marks.saveRecording(journal.id.toString(),
                    "Трек " + date, journal.segments());
            result = "Трек сохранён · точек " + journal.count;
        }
        closeJournal();
        // After deletion isRecording reports false.
        Files.deleteIfExists(path(this).toPath());
        marks.showLive(null);
        end(startId, message == null ? result : message + " " + result);
    }

    /**
     * Opens an existing journal without creating one, so any partial track is saved. If there is
     * no journal, the service just stops with the reason.
     */
    private void recoverOrStop(int startId, String reason) {
        if (destroyed) {
            return;
        }
        try {
            if (journal == null) {
                journal = TrackJournal.open(path(this), false);
            }
            if (journal != null) {
                complete(startId, reason);
            } else {
                end(startId, reason);
            }
        } catch (IOException e) {
            storageError(startId, e);
        }
    }

    /** Stops recording after a storage failure, leaving the journal file in place. */
    private void storageError(int startId, IOException e) {
        // The journal file is kept, so isRecording stays true and a later FINISH reopens and
        // completes it.
        unsubscribe();
        closeJournal();
        String detail = e.getLocalizedMessage() == null
                ? "Ошибка хранилища." : e.getLocalizedMessage();
        end(startId, "Запись приостановлена. " + detail
                + " После освобождения места нажмите «Завершить» ещё раз.");
    }

    private void unsubscribe() {
        worker.removeCallbacks(heartbeat);
        if (listening && gps != null) {
            try {
                gps.removeUpdates(this);
            } catch (SecurityException ignored) {
            }
        }
        listening = false;
    }

    private void closeJournal() {
        if (journal != null) {
            try {
                // Close errors are ignored; clearing the reference makes the next command reopen
                // the file.
                journal.close();
            } catch (IOException ignored) {
            }
            journal = null;
        }
    }

    private void end(int startId, String message) {
        // Only the newest start id stops the service and removes the notification; an older id
        // leaves both in place.
        if (stopSelfResult(startId)) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        changed(this, message);
    }

    private void showStatus(String text) {
        // Skips reposting an identical notification.
        if (text.equals(lastText)) {
            return;
        }
        lastText = text;
        lastNotice = SystemClock.elapsedRealtime();
        try {
            // Posting may be refused with a SecurityException; recording continues without the
            // update.
            notifications.notify(NOTIFICATION, notification(text));
        } catch (SecurityException ignored) {
        }
    }

    private Notification notification(String text) {
        // Distinct request codes 1 and 2 keep the two pending intents separate.
        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, MapActivity.class).setFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                ), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent finish = PendingIntent.getService(this, 2,
                new Intent(this, TrackRecorderService.class)
                        .setAction(FINISH),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Expert Boat MAP · запись трека")
                .setContentText(text)
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause,
                        "Завершить", finish)
                .build();
    }

    @Override public void onDestroy() {
        // Set first so that queued commands and callbacks return early. Cleanup is posted because
        // the journal belongs to the worker thread, and the file itself is kept for a later
        // resume.
        destroyed = true;
        worker.post(() -> {
            unsubscribe();
            closeJournal();
        });
        super.onDestroy();
    }
}
