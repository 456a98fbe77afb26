/*
 * Drives MapActivity with synthetic touches, keys and clicks to check the start chart, camera
 * restoring, gestures, the side menu, the life of a user point and dialog heading icons. start
 * builds the activity and idles 1.5 s for background loading. touch, tap, longPress and pair build
 * MotionEvents; tap and longPress reuse one down time for both down and up, so each forms a single
 * gesture. The other test classes reuse start and tap.
 */
package ru.calveria.cartography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MapActivityTest {
    static MapActivity start() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The 1500 ms idle lets posted loading work and the workers finish before a test reads the
        // chart.
        MapHarness.idle(1500);
        return activity;
    }

    /**
     * The event time is the current uptime, while down ties all events of one gesture together;
     * each event is recycled once dispatched.
     */
    static void touch(View view, int action, float x, float y, long down) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, down);
        touch(view, MotionEvent.ACTION_UP, x, y, down);
        MapHarness.idle(500);
    }

    static void longPress(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, down);
        // Holding 800 ms of looper time between down and up lets a long-press timeout fire before
        // the release.
        MapHarness.idle(800);
        touch(view, MotionEvent.ACTION_UP, x, y, down);
        MapHarness.idle(300);
    }

    @Test
    public void startShowsTheSamaraChartAndKeepsItsCamera() {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity activity = controller.get();
        assertTrue(MapHarness.settle(() -> {
            // Channels are read from ARGB ints: c & 0xff is blue, c >> 16 & 0xff is red and c >> 8
            // & 0xff is green. The check demands more than 5000 blue-dominant, 3000 red-dominant
            // and 100 dark pixels.
            Bitmap shown = MapHarness.draw(activity.chart);
            // Deep water (teal), shallow water (amber) and dark contour and sounding ink.
            return MapHarness.count(shown, c -> (c & 0xff) - (c >> 16 & 0xff) > 40) > 5000
                    && MapHarness.count(shown, c -> (c >> 16 & 0xff) - (c & 0xff) > 120) > 3000
                    && MapHarness.count(shown, c -> (c >> 16 & 0xff) < 90 && (c >> 8 & 0xff) < 90) > 100;
        }));
        assertEquals("Самара · Волга", activity.session.title);
        assertEquals(50.087, activity.chart.centerLongitude(), 1e-9);
        // The changed zoom and centre must come back, to within 1e-9, in a new activity after
        // destroy.
        activity.chart.zoom(2);
        activity.chart.centerOn(50.1, 53.2);
        double width = activity.chart.metresPerPixel();
        controller.pause().stop().destroy();
        MapActivity again = start();
        assertEquals(50.1, again.chart.centerLongitude(), 1e-9);
        assertEquals(53.2, again.chart.centerLatitude(), 1e-9);
        assertEquals(width, again.chart.metresPerPixel(), 1e-9);
    }

    @Test
    public void dragPinchTwistKeysButtonsAndTapsMoveTheChart() {
        MapActivity activity = start();
        ChartView chart = activity.chart;
        double lon = chart.centerLongitude();
        long down = SystemClock.uptimeMillis();
        touch(chart, MotionEvent.ACTION_DOWN, 180, 300, down);
        // Five 20 px steps drag the finger 100 px to the left, which must move the centre east.
        for (int step = 1; step <= 5; step++) touch(chart, MotionEvent.ACTION_MOVE, 180 - step * 20, 300, down);
        touch(chart, MotionEvent.ACTION_UP, 80, 300, down);
        assertTrue(chart.centerLongitude() > lon);

        double scale = chart.metresPerPixel();
        MapHarness.find(MapHarness.decor(activity), "Приблизить").performClick();
        // Each zoom button changes metresPerPixel by a factor of 1.6, so zooming in and then out
        // returns to the old scale.
        assertEquals(scale / 1.6, chart.metresPerPixel(), scale * 1e-9);
        MapHarness.find(MapHarness.decor(activity), "Отдалить").performClick();
        assertEquals(scale, chart.metresPerPixel(), scale * 1e-9);

        double latitude = chart.centerLatitude();
        // DPAD up must pan north.
        chart.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(chart.centerLatitude() > latitude);

        // Two quick taps at one spot form a double tap that zooms in by the same factor of 1.6; it
        // is checked after 500 ms with a looser tolerance.
        long first = SystemClock.uptimeMillis();
        touch(chart, MotionEvent.ACTION_DOWN, 180, 320, first);
        touch(chart, MotionEvent.ACTION_UP, 180, 320, first);
        MapHarness.idle(100);
        long second = SystemClock.uptimeMillis();
        touch(chart, MotionEvent.ACTION_DOWN, 180, 320, second);
        touch(chart, MotionEvent.ACTION_UP, 180, 320, second);
        MapHarness.idle(500);
        assertEquals(scale / 1.6, chart.metresPerPixel(), scale * 1e-6);

        // Two fingers spread apart and turned: zoom in and rotate.
        long pinch = SystemClock.uptimeMillis();
        // The fingers start 160 px apart on a level line and end at (50, 250) and (310, 390),
        // about 295 px apart at roughly 28 degrees. The pinch therefore zooms in by about 1.85
        // more and turns the chart.
        float[][] steps = {{100, 320, 260, 320}, {90, 300, 270, 340}, {70, 280, 290, 360}, {50, 250, 310, 390}};
        chart.dispatchTouchEvent(pair(pinch, MotionEvent.ACTION_DOWN, 1, steps[0]));
        // The pointer index sits in the action bits above 8, so 1 << 8 marks the second finger
        // going down and later going up.
        chart.dispatchTouchEvent(pair(pinch, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, steps[0]));
        for (int i = 1; i < steps.length; i++) chart.dispatchTouchEvent(pair(pinch, MotionEvent.ACTION_MOVE, 2, steps[i]));
        chart.dispatchTouchEvent(pair(pinch, MotionEvent.ACTION_POINTER_UP | (1 << 8), 2, steps[3]));
        chart.dispatchTouchEvent(pair(pinch, MotionEvent.ACTION_UP, 1, steps[3]));
        assertTrue(chart.metresPerPixel() < scale / 1.6);
        assertNotEquals(0f, chart.windBearing(), 0.5f);

        // Controls hide on a single tap and come back on the next one.
        View zoomIn = MapHarness.find(MapHarness.decor(activity), "Приблизить");
        MapHarness.idle(500);
        tap(chart, 180, 500);
        assertFalse(zoomIn.isShown());
        tap(chart, 180, 500);
        assertTrue(zoomIn.isShown());
    }

    /**
     * Builds one event with count fingers, reading x and y pairs from at; pointer ids equal their
     * index. The trailing arguments are meta state and button state 0, x and y precision 1, then
     * device id, edge flags, source and flags 0.
     */
    private static MotionEvent pair(long down, int action, int count, float[] at) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i * 2];
            coords[i].y = at[i * 2 + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void menuShowsTheChartAndItsSevenItems() {
        MapActivity activity = start();
        // The menu dialog must show the chart title and the seven items, and must open with the
        // DrawerMotion window animation.
        MapHarness.find(MapHarness.decor(activity), "Меню").performClick();
        MapHarness.idle(300);
        List<String> shown = MapHarness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown.contains("Самара · Волга"));
        for (String item : new String[] {"Вид", "Карты", "Треки", "Загрузка карт", "Поставить точку",
                "Менеджер точек", "Обновить приложение"}) {
            assertTrue(item, shown.contains(item));
        }
        assertEquals(R.style.DrawerMotion, ShadowDialog.getLatestDialog().getWindow().getAttributes().windowAnimations);
    }

    @Test
    public void aPointIsPickedSavedFollowedSharedAndDeleted() {
        MapActivity activity = start();
        ChartView chart = activity.chart;
        // A long press must place the waypoint cursor where it lands, away from the centre.
        longPress(chart, 120, 200);
        double[] picked = chart.waypointCursor();
        assertNotEquals(chart.centerLongitude(), picked[0], 1e-6);

        MapHarness.menu(activity, "Поставить точку");
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the editor unchanged saves a point with the default name at the cursor's
        // longitude.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UserMarks marks = new UserMarks(activity);
        assertTrue(MapHarness.settle(() -> marks.points().size() == 1));
        assertEquals("Точка 1", marks.points().get(0).name);
        assertEquals(picked[0], marks.points().get(0).lon, 1e-9);

        // Tapping the point opens a list dialog, whose rows pick selects by prefix.
        tap(chart, 120, 200);
        MapHarness.pick("Следовать");
        assertTrue(activity.guide.isShown());
        assertEquals("Ожидание GPS · Точка 1", activity.guide.getText().toString());

        tap(chart, 120, 200);
        MapHarness.pick("Поделиться");
        // Sharing starts a chooser, and the text of the wrapped intent must begin with the point's
        // name followed by a geo: line.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Точка 1\ngeo:"));

        tap(chart, 120, 200);
        MapHarness.pick("Удалить");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting needs confirmation; afterwards no points may remain, and the guide that
        // followed the point must be hidden.
        assertTrue(MapHarness.settle(() -> marks.points().isEmpty()));
        assertFalse(activity.guide.isShown());
        assertNotNull(marks);
    }

    @Test
    public void aHeadingIconFromResourcesShowsAtItsOwnSize() {
        MapActivity activity = start();
        // A heading icon taken from resources must get non-empty bounds as the title's start
        // compound drawable.
        AlertDialog dialog = new MapDialog(activity).setTitle("Точки")
                .setIcon(activity.getDrawable(R.drawable.nav_points)).create();
        dialog.show();
        android.widget.TextView heading = (android.widget.TextView) MapHarness.find(
                dialog.getWindow().getDecorView(), "Точки");
        assertFalse(heading.getCompoundDrawablesRelative()[0].getBounds().isEmpty());
    }
}
