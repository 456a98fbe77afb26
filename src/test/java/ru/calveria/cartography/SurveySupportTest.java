/*
 * Checks how SurveySupport turns metres per pixel into a reach, and how interpolate fills unknown
 * cells of a row-major depth grid from encoded anchor depths. The fill is limited by that reach,
 * by an optional availability mask and by a stop check that cancels the work.
 */
package ru.calveria.cartography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CancellationException;

import org.junit.Test;

public class SurveySupportTest {
    /**
     * NaN marks an unknown depth. Only such cells get filled, as the known 1 m at index 15 shows
     * by staying unchanged.
     */
    private static float[] unknown(int size) {
        float[] depth = new float[size];
        Arrays.fill(depth, Float.NaN);
        return depth;
    }

    @Test
    public void theRadiusIsAboutThirtyMetresWithinThreeToTwelvePixels() {
        // The expected values fit a 30 m reach clamped to 3–12 pixels. At 2 m a pixel that would
        // take 15 pixels, so it is cut to 12, giving 24 m. At 5 m, 6 pixels give 30 m. At 20 m,
        // 1.5 pixels are raised to 3, giving 60 m.
        assertEquals(24f, SurveySupport.radius(2f), 1e-4f);
        assertEquals(30f, SurveySupport.radius(5f), 1e-4f);
        assertEquals(60f, SurveySupport.radius(20f), 1e-4f);
    }

    @Test
    public void onlyMissingAvailableWaterWithinReachIsFilled() {
        // 5 m per pixel: an anchor reaches six pixels.
        float[] depth = unknown(21);
        depth[15] = 1f;
        int[] anchors = new int[21];
        anchors[10] = DepthSurface.encode(5.0);
        int[] availability = new int[21];
        // Every bit set marks a pixel as available. Index 12 alone is zero, so it must stay NaN
        // although it lies within reach.
        Arrays.fill(availability, 0xffffffff);
        availability[12] = 0;
        SurveySupport.interpolate(depth, anchors, availability, 21, 1, 5f, () -> false);
        // The anchor at index 10 reaches indices 4 to 16, so 3 and 17 stay unknown.
        assertEquals(5f, depth[4], 1e-4f);
        assertEquals(5f, depth[10], 1e-4f);
        assertEquals(5f, depth[16], 1e-4f);
        assertTrue(Float.isNaN(depth[3]));
        assertTrue(Float.isNaN(depth[17]));
        assertTrue(Float.isNaN(depth[12]));
        assertEquals(1f, depth[15], 0f);
    }

    @Test
    public void nearerAnchorsWeighMore() {
        float[] depth = unknown(9 * 9);
        int[] anchors = new int[9 * 9];
        anchors[4 * 9 + 2] = DepthSurface.encode(4.0);
        anchors[4 * 9 + 6] = DepthSurface.encode(6.0);
        // With a null mask any cell may be filled. Column 4 lies midway between the anchors at
        // columns 2 and 6 and gets their mean, 5. Column 3 is nearer the 4 m anchor, so it lands
        // between 4 and 5.
        SurveySupport.interpolate(depth, anchors, null, 9, 9, 5f, () -> false);
        assertEquals(5f, depth[4 * 9 + 4], 1e-4f);
        assertTrue(depth[4 * 9 + 3] < 5f && depth[4 * 9 + 3] > 4f);
    }

    @Test(expected = CancellationException.class)
    public void aStopCancelsTheFill() {
        int[] anchors = new int[4];
        anchors[0] = DepthSurface.encode(2.0);
        // The stop check answers true at once, so the fill ends with CancellationException instead
        // of returning.
        SurveySupport.interpolate(unknown(4), anchors, null, 2, 2, 5f, () -> true);
    }
}
