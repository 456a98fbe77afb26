/*
 * Checks MapActivity's location features: centring on a fix and going back, the permission request
 * and the disabled-location dialog, the guide to a waypoint while fixes arrive and after pause,
 * chart rotation from the rotation-vector sensor and from the course, the ruler and the range
 * rings. Fixes and sensor events are injected through Robolectric shadows. Each step is followed
 * by MapHarness.idle, so posted work runs before anything is asserted.
 */
package ru.calveria.cartography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LocationJobsTest {
    /**
     * Grants fine location on the application before the activity starts, so the permission is
     * already held at first use.
     */
    private static MapActivity allowed() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return MapActivityTest.start();
    }

    /**
     * Clicks the view labelled by that text or description anywhere in the window, then lets 300
     * ms of looper time pass.
     */
    private static void press(MapActivity activity, String label) {
        MapHarness.find(MapHarness.decor(activity), label).performClick();
        MapHarness.idle(300);
    }

    /**
     * Injects a GPS fix with 8 m accuracy, speed in m/s, bearing in degrees and the current wall
     * and elapsed times. It then lets 1100 ms pass so the fix is delivered and handled.
     */
    static void fix(MapActivity activity, double lon, double lat, float speed, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAccuracy(8);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        MapHarness.idle(1100);
    }

    @Test
    public void locateCentresOnTheFixAndOffersTheWayBack() {
        MapActivity activity = allowed();
        // Locate is pressed before the fix arrives, so the chart must centre on the fix that
        // follows.
        press(activity, "Моё положение");
        fix(activity, 50.12, 53.2, 0, 0);
        assertEquals(50.12, activity.chart.centerLongitude(), 1e-9);
        assertTrue(activity.returnButton.isShown());
        // Going back must restore 50.087, the longitude the start chart opens at, and hide the
        // return button again.
        press(activity, "Вернуться к прежнему виду");
        assertEquals(50.087, activity.chart.centerLongitude(), 1e-9);
        assertFalse(activity.returnButton.isShown());
    }

    @Test
    public void locateAsksForPermissionAndShowsWhyItFailed() {
        MapActivity activity = MapActivityTest.start();
        press(activity, "Моё положение");
        // Without the permission, the locate button must request fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted but location turned off, the next press must show a dialog
        // whose positive button starts the location source settings.
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        press(activity, "Моё положение");
        AlertDialog problem = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(MapHarness.texts(problem.getWindow().getDecorView())
                .contains("Чтобы найти своё положение, включите геолокацию устройства."));
        problem.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MapHarness.idle(200);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void fixesKeepComingWhileAGuideRunsAndStopOnPause() throws Exception {
        ActivityController<MapActivity> controller;
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity activity = controller.get();
        UserMarks marks = new UserMarks(activity);
        // The buoy lies 0.01 degree east of the fix at the same latitude, about 667 m (111320 m ×
        // cos 53.19° × 0.01), so the guide must read a distance, a course in the nineties and the
        // name.
        UserMarks.Mark buoy = marks.addPoint("Буй", 50.09, 53.19, "waypoint");
        activity.chart.followWaypoint(buoy);
        fix(activity, 50.08, 53.19, 0, 0);
        assertTrue(activity.guide.getText().toString(), activity.guide.getText().toString()
                .matches("\\d+ м · курс 9\\d° · Буй"));
        // After pausing, the guide is expected to show the waiting-for-GPS text again.
        controller.pause();
        MapHarness.idle(200);
        assertEquals("Ожидание GPS · Буй", activity.guide.getText().toString());
    }

    @Test
    public void theCompassAndTheCourseTurnTheChart() {
        ActivityController<MapActivity> controller;
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity activity = controller.get();
        // The sensor is added after setup; pausing and resuming gives the activity a new resume
        // with the sensor present.
        Sensor vector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(vector);
        controller.pause().resume();
        press(activity, "Компас");
        assertEquals(ChartOrientation.Mode.HEADING, activity.chart.orientationMode());
        // The phone's top edge points east.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(vector).setValues(new float[] {0, 0, -0.70710677f, 0.70710677f})
                .setTimestamp(1_000_000_000L).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        MapHarness.idle(200);
        // The quaternion (0, 0, -sin 45°, cos 45°) turns the device 90 degrees about the vertical
        // axis, and both the chart bearing and the compass button must turn to -90 degrees.
        assertEquals(-90f, activity.chart.windBearing(), 0.5f);
        View compass = MapHarness.find(MapHarness.decor(activity), "Компас");
        assertEquals(-90f, compass.getRotation(), 0.5f);
        press(activity, "Компас");
        // Pressing the compass again leaves heading mode and resets the bearing to exactly 0.
        assertEquals(0f, activity.chart.windBearing(), 0f);

        activity.chart.selectOrientation(ChartOrientation.Mode.COURSE);
        MapHarness.idle(200);
        // In course mode, a moving fix with bearing 45 degrees must turn the chart to -45, the
        // negative of the course.
        fix(activity, 50.08, 53.19, 3, 45);
        assertEquals(-45f, activity.chart.windBearing(), 0.5f);
    }

    @Test
    public void theRulerCountsAndMeasuresWithUndoResetAndClose() {
        MapActivity activity = MapActivityTest.start();
        press(activity, "Линейка");
        assertTrue(activity.rulerReadout.isShown());
        // Two taps 160 px apart on one row place two ruler points; the expected format accepts
        // metres or kilometres, with commas as grouping.
        MapActivityTest.tap(activity.chart, 100, 300);
        MapActivityTest.tap(activity.chart, 260, 300);
        String measured = activity.rulerReadout.getText().toString();
        assertTrue(measured, measured.matches("Точек: 2 · [\\d,]+ (м|км)"));
        press(activity, "Убрать последнюю точку");
        // A single point measures nothing, shown as 0 см.
        assertEquals("Точек: 1 · 0 см", activity.rulerReadout.getText().toString());
        press(activity, "Сбросить линейку");
        assertEquals("Точек: 0 · 0 см", activity.rulerReadout.getText().toString());
        press(activity, "Закрыть линейку");
        assertFalse(activity.chart.isRulerActive());
        assertFalse(activity.rulerReadout.isShown());
    }

    @Test
    public void rangeRingsAreToggledAndRemembered() {
        MapActivity activity = MapActivityTest.start();
        press(activity, "Кольца дальности");
        assertTrue(activity.chart.ringsShown());
        // A second activity started in the same test must read the rings as on, so the setting
        // outlives the first activity.
        MapActivity again = MapActivityTest.start();
        assertTrue(again.chart.ringsShown());
        press(again, "Кольца дальности");
        assertFalse(again.chart.ringsShown());
    }
}
