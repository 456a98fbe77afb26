/*
 * Drives the track features of MapActivity end to end under Robolectric. One test records through
 * TrackRecorderService with simulated GPS positions and finishes from the notification action. The
 * other takes an imported GPX track through sharing, saving, renaming, following back and
 * deleting. Each step starts from the Треки dialog opened through the menu. Stored tracks are
 * checked through a new UserMarks built on the activity. Background work is awaited with
 * MapHarness.settle, whose answer every such assertion requires to be true.
 */
package ru.calveria.cartography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class TrackJobsTest {
    /**
     * Opens the Треки menu entry and takes the latest dialog as its list. The cast fails if that
     * entry shows anything but an AlertDialog.
     */
    private static AlertDialog openTracks(MapActivity activity) {
        MapHarness.menu(activity, "Треки");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Builds a GPS position with 5 m accuracy, stamped with the current wall-clock and
     * elapsed-realtime times.
     */
    private static Location fix(double lon, double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void aTrackIsRecordedByTheServiceAndFinishedFromItsNotification() {
        MapActivity activity = MapActivityTest.start();
        // The neutral button starts recording, which first asks for fine location and notification
        // permission in one request.
        openTracks(activity).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        MapHarness.idle(200);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).containsAll(java.util.List.of(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)));
        // Permissions are granted in the shadow application, then the result is replayed with an
        // all-zero array. Zero is PERMISSION_GRANTED, so every entry counts as granted and the
        // activity goes on to start the service.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        // Robolectric only records started services. The test therefore builds
        // TrackRecorderService from the captured intent and delivers the start command itself,
        // with start id 1.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<TrackRecorderService> service =
                Robolectric.buildService(TrackRecorderService.class, started).create().startCommand(0, 1);
        assertTrue(MapHarness.settle(() -> TrackRecorderService.isRecording(activity)));
        MapHarness.idle(500);
        LocationManager gps = activity.getSystemService(LocationManager.class);
        for (int i = 0; i < 3; i++) {
            // The three positions step 0.001° of longitude east at latitude 53.19. That is about
            // 67 m each (0.001 × 111.3 km × cos 53.19°), and the saved track must keep all three.
            shadowOf(gps).simulateLocation(fix(50.08 + i * 0.001, 53.19));
            // The service asks for a fix every 2 s at most.
            MapHarness.idle(2100);
        }
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The first posted notification is the recording one, and its first action carries the
        // finish request.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Завершить", shown.actions[0].title.toString());
        // The action's PendingIntent is unwrapped to the intent it holds. That intent is delivered
        // as a second start command, with start id 2, as a tap on the action would deliver it.
        Intent finish = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        service.withIntent(finish).startCommand(0, 2);
        UserMarks marks = new UserMarks(activity);
        assertTrue(MapHarness.settle(() -> marks.tracks().size() == 1));
        // Segment points are stored as flat x, y pairs, so three positions give six values.
        assertEquals(3, marks.tracks().get(0).segments.get(0).xy.length / 2);
        assertTrue(MapHarness.settle(() -> "Трек сохранён · точек 3".equals(ShadowToast.getTextOfLatestToast())));
        // Finishing also ends the recording state that isRecording reports.
        assertFalse(TrackRecorderService.isRecording(activity));
    }

    @Test
    public void aGpxTrackIsImportedSentSavedRenamedFollowedBackAndDeleted() throws Exception {
        MapActivity activity = MapActivityTest.start();
        ShadowActivity screen = shadowOf(activity);
        Uri picked = Uri.parse("content://documents/evening.gpx");
        // Robolectric serves this stream for the picked URI: one track named Залив with two
        // points, the second at longitude 50.09.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream((
                "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>Залив</name><trkseg>"
                + "<trkpt lat=\"53.19\" lon=\"50.08\"/><trkpt lat=\"53.191\" lon=\"50.09\"/>"
                + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8)));
        // The positive button asks for a document through ACTION_OPEN_DOCUMENT. receiveResult then
        // hands back the registered URI as the user's pick.
        openTracks(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MapHarness.idle(200);
        Intent request = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        screen.receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        UserMarks marks = new UserMarks(activity);
        assertTrue(MapHarness.settle(() -> marks.tracks().size() == 1));
        assertEquals("Залив", marks.tracks().get(0).name);

        openTracks(activity);
        MapHarness.pick("Залив");
        MapHarness.pick("Отправить");
        assertTrue(MapHarness.settle(() -> screen.peekNextStartedActivity() != null));
        // Sending starts a chooser, so the share intent is read from its EXTRA_INTENT. Its stream
        // must carry a read grant and give back GPX that holds the second point.
        Intent send = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = activity.getContentResolver().openInputStream(shared)) {
            assertTrue(new String(input.readAllBytes(), StandardCharsets.UTF_8).contains("lon=\"50.09\""));
        }

        openTracks(activity);
        MapHarness.pick("Залив");
        MapHarness.pick("Сохранить GPX");
        assertTrue(MapHarness.settle(() -> screen.peekNextStartedActivityForResult() != null));
        // Saving asks for a new document. Registering an output stream for the returned URI
        // captures whatever the app writes there.
        Intent create = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri target = Uri.parse("content://documents/saved.gpx");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, saved);
        screen.receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        assertTrue(MapHarness.settle(() -> saved.toString(StandardCharsets.UTF_8).contains("<name>Залив</name>")));

        openTracks(activity);
        MapHarness.pick("Залив");
        MapHarness.pick("Переименовать");
        // The rename field is found by its text, so it must open pre-filled with the current name.
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) MapHarness.find(rename.getWindow().getDecorView(), "Залив")).setText("Вечер");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(MapHarness.settle(() -> marks.tracks().get(0).name.equals("Вечер")));

        // No openTracks call follows the rename. After a short idle, the pick expects a list
        // showing Вечер to be up already.
        MapHarness.idle(300);
        MapHarness.pick("Вечер");
        MapHarness.pick("Вернуться по треку");
        assertEquals("Ожидание GPS · Вечер", activity.guide.getText().toString());
        // The chart must centre on longitude 50.09, the track's last point, not on its first at
        // 50.08.
        assertEquals(50.09, activity.chart.centerLongitude(), 1e-9);

        openTracks(activity);
        MapHarness.pick("Вечер");
        // Deleting needs a confirmation in a second dialog. Once the track is gone, the guide line
        // must be hidden too.
        MapHarness.pick("Удалить");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(MapHarness.settle(() -> marks.tracks().isEmpty()));
        assertFalse(activity.guide.isShown());
    }
}
