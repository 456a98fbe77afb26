/*
 * Works the Вид settings dialog and the two network-backed layers. Layer switches, imagery
 * opacity, orientation and range rings must reach MapActivity's chart. Wind from the forecast
 * service must show in its bar, with hour stepping and details. Satellite imagery must appear with
 * its credit line and go away again when switched off. Native graphics mode lets the views really
 * draw, which the wind check relies on.
 */
package ru.calveria.cartography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Needs the HTTPS stand-ins (stubs/run) for the forecast and the imagery tiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ViewJobsTest {
    /**
     * Each call opens the dialog afresh from the menu and returns its decor view for text lookups.
     */
    private static View settings(MapActivity activity) {
        MapHarness.menu(activity, "Вид");
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void viewSettingsSetLayersOpacityOrientationAndRings() {
        MapActivity activity = MapActivityTest.start();
        View dialog = settings(activity);
        List<String> shown = MapHarness.texts(dialog);
        for (ChartAppearance.Layer layer : ChartAppearance.Layer.values()) assertTrue(shown.contains(layer.label));
        // The two clicks fix the starting state: soundings begin visible and are turned off,
        // objects begin hidden and are turned on.
        MapHarness.find(dialog, ChartAppearance.Layer.SOUNDINGS.label).performClick();
        assertFalse(activity.chart.isLayerVisible(ChartAppearance.Layer.SOUNDINGS));
        MapHarness.find(dialog, ChartAppearance.Layer.OBJECTS.label).performClick();
        assertTrue(activity.chart.isLayerVisible(ChartAppearance.Layer.OBJECTS));
        SeekBar slider = findSeekBar(dialog);
        // The shadow's listener is called directly, as a user move to 40. The chart must then
        // report an imagery opacity of exactly 40.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 40, true);
        assertEquals(40, activity.chart.imageryOpacity());
        MapHarness.find(dialog, "По курсу").performClick();
        assertEquals(ChartOrientation.Mode.COURSE, activity.chart.orientationMode());
        MapHarness.find(dialog, "Кольца дальности").performClick();
        assertTrue(activity.chart.ringsShown());
    }

    /**
     * Searches depth-first in child order. The first SeekBar found wins, and null means the tree
     * has none.
     */
    private static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) return (SeekBar) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                SeekBar found = findSeekBar(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void windFromTheForecastServiceShowsWithItsBarHoursAndDetails() {
        MapActivity activity = MapActivityTest.start();
        MapHarness.find(settings(activity), "Ветер").performClick();
        assertTrue(activity.wind.isShown());
        assertTrue(activity.wind.bar.isShown());
        // The reading is the first child of the bar's first child group.
        TextView reading = (TextView) ((android.view.ViewGroup) activity.wind.bar.getChildAt(0)).getChildAt(0);
        // The decor is drawn before each check. The reading must show the label, two spaces, then
        // a speed with one decimal after either a point or a comma.
        assertTrue(MapHarness.settle(() -> {
            MapHarness.draw(MapHarness.decor(activity));
            return reading.getText().toString().matches("Ветер  \\d+[.,]\\d м/с");
        }));
        // One step later sets the offset to 1. The neutral button of the hour picker brings it
        // back to 0.
        MapHarness.find(activity.wind.bar, "На час позже").performClick();
        assertEquals(1, activity.wind.offset());
        MapHarness.find(activity.wind.bar, "Выбрать час прогноза").performClick();
        MapHarness.idle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        MapHarness.idle(200);
        assertEquals(0, activity.wind.offset());
        // Tapping the bar opens a details dialog. Its texts are joined so that a failed assertion
        // prints them all.
        activity.wind.bar.performClick();
        MapHarness.idle(200);
        String details = String.join("\n", MapHarness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(details, details.contains("Ветер  ") && details.contains("Воздух"));
    }

    @Test
    public void satelliteTilesFromTheImageryServiceShowWithTheirCredit() {
        MapActivity activity = MapActivityTest.start();
        MapHarness.find(settings(activity), "Спутниковая подложка").performClick();
        // The satellite switch also drives hasVectorBase: it is true while imagery is on, and
        // false after the second click, when the credit line is hidden too.
        assertTrue(activity.chart.hasVectorBase());
        assertTrue(MapHarness.settle(() -> activity.satellite.hasImagery() && activity.attribution.isShown()));
        // The credit text must equal SatelliteBase.ESRI_ATTRIBUTION exactly.
        assertEquals(SatelliteBase.ESRI_ATTRIBUTION, activity.attribution.getText().toString());
        MapHarness.find(settings(activity), "Спутниковая подложка").performClick();
        assertFalse(activity.chart.hasVectorBase());
        assertFalse(activity.attribution.isShown());
    }
}
