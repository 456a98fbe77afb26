/*
 * Robolectric tests for reading chart areas: a ChartSession over the bundled samara sample is read
 * under different viewports, point switches and feature budgets, with a water mask, with sheets,
 * and with cancellation. The last test drives MapActivity.readArea and checks that only a read
 * whose stop check stays false changes the hint. Bounds arrays throughout are west longitude,
 * south latitude, east longitude, north latitude.
 */
package ru.calveria.cartography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AreaLoadingTest {
    /**
     * This full viewport covers the whole sample. The west test narrows only its east edge to
     * 50.06, which shows that index 0 and index 2 are longitudes.
     */
    private static final double[] ALL = {50.0, 53.1, 50.2, 53.3};

    /**
     * try-with-resources closes the asset stream once SampleChart.read has consumed it, so the
     * ChartPart keeps only the parsed chart and no open stream.
     */
    private static MapActivity.ChartPart samara() throws Exception {
        try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open("samara.ebv.gz")) {
            return new MapActivity.ChartPart(SampleChart.read(input));
        }
    }

    private static int count(MapActivity.ChartFrame frame, ChartAppearance.Layer layer) {
        return frame.features.layers.get(layer).size();
    }

    /**
     * The stop check always returns false, so reads made through this helper are never cancelled.
     * Only the part list, mask, viewport, point switch and feature budget vary between calls.
     */
    private static MapActivity.ChartFrame read(List<MapActivity.ChartPart> parts, ChartWaterMask mask,
            double[] bounds, boolean points, int budget) throws Exception {
        return new MapActivity.ChartSession("samara", "", ALL, parts, mask)
                .read(() -> false, bounds, null, null, points, false, budget);
    }

    @Test
    public void pointsFollowTheSpanTheBudgetAndTheBounds() throws Exception {
        MapActivity.ChartPart part = samara();
        MapActivity.ChartFrame all = read(List.of(part), null, ALL, true, 10_000);
        assertEquals(160, count(all, ChartAppearance.Layer.SOUNDINGS));
        assertEquals(3, count(all, ChartAppearance.Layer.OBJECTS));
        assertEquals(6, count(all, ChartAppearance.Layer.CONTOURS));
        assertEquals(7, count(all, ChartAppearance.Layer.DEPTH_RANGES));
        assertEquals(7, all.features.bands.size());
        assertEquals(1, count(all, ChartAppearance.Layer.SHORES));

        // When the point switch is off, soundings and objects drop to zero while the six contours
        // stay, so the switch affects point layers only.
        MapActivity.ChartFrame wide = read(List.of(part), null, ALL, false, 10_000);
        assertEquals(0, count(wide, ChartAppearance.Layer.SOUNDINGS) + count(wide, ChartAppearance.Layer.OBJECTS));
        assertEquals(6, count(wide, ChartAppearance.Layer.CONTOURS));

        // With a budget of 10, soundings and objects together come to exactly 10 out of the 163
        // the full read gives. The cap applies to their sum, not to each layer separately.
        MapActivity.ChartFrame capped = read(List.of(part), null, ALL, true, 10);
        assertEquals(10, count(capped, ChartAppearance.Layer.SOUNDINGS) + count(capped, ChartAppearance.Layer.OBJECTS));

        // Every sounding read through the narrowed viewport has its first x at or below 50.06,
        // which shows that point features are clipped to the requested bounds.
        double[] west = {50.0, 53.1, 50.06, 53.3};
        for (At5Vector.Feature sounding : read(List.of(part), null, west, true, 10_000)
                .features.layers.get(ChartAppearance.Layer.SOUNDINGS)) {
            assertTrue(sounding.paths[0][0] <= 50.06);
        }
    }

    @Test
    public void namesAreNotRepeatedAndAMaskTakesThePlaceOfTheShores() throws Exception {
        MapActivity.ChartPart part = samara();
        ChartWaterMask mask = ChartWaterMask.fromChart(read(List.of(part), null, ALL, true, 10_000).features.layers);
        // Reading the same part twice doubles the soundings from 160 to 320, but objects stay at
        // 3, so objects are deduplicated and soundings are not. Passing a mask removes the shores
        // layer, and the frame carries that very mask instance.
        MapActivity.ChartFrame twice = read(List.of(part, part), mask, ALL, true, 10_000);
        assertEquals(3, count(twice, ChartAppearance.Layer.OBJECTS));
        assertEquals(320, count(twice, ChartAppearance.Layer.SOUNDINGS));
        assertEquals(0, count(twice, ChartAppearance.Layer.SHORES));
        assertSame(mask, twice.features.waterMask);
    }

    /**
     * Because the stop check returns true from the start, the read must throw
     * CancellationException instead of returning a partial frame.
     */
    @Test(expected = CancellationException.class)
    public void aStoppedReadEnds() throws Exception {
        new MapActivity.ChartSession("samara", "", ALL, List.of(samara()), null)
                .read(() -> true, ALL, null, null, true, false, 10_000);
    }

    /**
     * The viewport runs from 50.05 to 50.15. It overlaps west (up to 50.08) and east (from 50.08)
     * but not far, so only two sections are produced. Its centre, 50.10, falls inside east, which
     * is why east's bounds are expected first.
     */
    @Test
    public void sheetsBecomeSectionsWithTheAreaUnderTheCentreOnTop() throws Exception {
        MapActivity.ChartPart part = samara();
        CatalogClient.Area west = new CatalogClient.Area("west", "W", 1, 1, "", new double[] {50.0, 53.1, 50.08, 53.3});
        CatalogClient.Area east = new CatalogClient.Area("east", "E", 1, 1, "", new double[] {50.08, 53.1, 50.2, 53.3});
        CatalogClient.Area far = new CatalogClient.Area("far", "F", 1, 1, "", new double[] {40, 50, 41, 51});
        List<MapActivity.Sheet> sheets = Arrays.asList(new MapActivity.Sheet(west, List.of(part), null),
                new MapActivity.Sheet(east, List.of(part), null), new MapActivity.Sheet(far, List.of(part), null));
        MapActivity.ChartFrame frame = new MapActivity.ChartSession("atlas", "", ALL, sheets, null)
                .read(() -> false, new double[] {50.05, 53.15, 50.15, 53.25}, List.of(west, east, far),
                        null, true, true, 10_000);
        assertEquals(2, frame.features.sections.size());
        assertSame(east.bounds, frame.features.sections.get(0).bounds);
        assertEquals(1, frame.features.sections.get(0).features.layers.get(ChartAppearance.Layer.SHORES).size());
    }

    /**
     * Area bounds of null are passed here. The first call's stop check reports stale, and after
     * idling the hint is still GONE. The second call's check stays false, so its hint text, which
     * names the area title, is shown.
     */
    @Test
    public void aStaleReadIsDroppedAndAFreshOneShowsItsHint() {
        MapActivity activity = MapActivityTest.start();
        CatalogClient.Area missing = new CatalogClient.Area("tolyatti", "Тольятти", 1, 1, "", null);
        activity.readArea(() -> true, activity.session, ALL, Collections.emptyList(), null,
                true, false, true, 100, activity.hint, missing);
        MapHarness.idle(300);
        assertEquals(View.GONE, activity.hint.getVisibility());
        activity.readArea(() -> false, activity.session, ALL, Collections.emptyList(), null,
                true, false, true, 100, activity.hint, missing);
        MapHarness.idle(300);
        assertEquals("Участок «Тольятти» не установлен · Загрузка карт", activity.hint.getText().toString());
    }
}
