/*
 * Spreads anchor depths from an int grid into nearby NaN cells of a float depth grid with the same
 * row-major layout. radius() sets the reach in metres. interpolate() converts that reach to pixels
 * and adds weighted depths around each anchor into scratch arrays, then writes averages once every
 * anchor is done.
 */
package ru.calveria.cartography;

import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Carries survey anchors (contour and sounding depths) into water that no depth range covers. An
 * anchor supports the surface within radius() of itself; farther water stays without depth.
 */
final class SurveySupport {
  private SurveySupport() {}

  /**
   * About 30 m of water around an anchor, but never under 3 or over 12 surface pixels. At 2 m/px
   * that is 24 m, at 5 m/px 30 m, at 20 m/px 60 m.
   */
  static float radius(float metresPerPixel) {
    return metresPerPixel * Math.max(3f, Math.min(12f, 30f / metresPerPixel));
  }

  /**
   * Fills the NaN pixels of depth that lie within radius() of an anchor, where availability is null
   * or non-zero, with the anchors' depths weighted by 1 - distance / (radius + 1). Pixels that
   * already hold a depth keep it, and anchors do not feed each other's filled pixels.
   */
  static void interpolate(float[] depth, int[] anchorCentimeters, int[] availability, int width,
      int height, float metresPerPixel, BooleanSupplier stop) {
    // Truncates the clamped 30/metresPerPixel, so reach is 6 at 5 m/px, 12 at 2 m/px, and at least
    // 1.
    int reach = Math.max(1, (int) (radius(metresPerPixel) / metresPerPixel));
    float[] sum = null;
    float[] weight = null;
    for (int y = 0; y < height; y++) {
      // Depth is written only in the final pass, so cancelling leaves it unchanged.
      if (stop.getAsBoolean()) throw new CancellationException();
      for (int x = 0; x < width; x++) {
        int anchor = anchorCentimeters[y * width + x];
        if (anchor == 0) continue;
        if (sum == null) {
          sum = new float[depth.length];
          weight = new float[depth.length];
        }
        // The low 16 bits hold centimetres, so 1234 gives 12.34 m.
        float metres = (anchor & 0xffff) * 0.01f;
        for (int ny = Math.max(0, y - reach); ny <= Math.min(height - 1, y + reach); ny++) {
          for (int nx = Math.max(0, x - reach); nx <= Math.min(width - 1, x + reach); nx++) {
            int index = ny * width + nx;
            float distance = (float) Math.hypot(nx - x, ny - y);
            if (distance > reach || !Float.isNaN(depth[index])
                || availability != null && availability[index] == 0) continue;
            // At reach 6 the weight is 1 at the anchor and 1/7 at the edge, never zero.
            float share = 1f - distance / (reach + 1);
            sum[index] += metres * share;
            weight[index] += share;
          }
        }
      }
    }
    if (sum == null) return;
    for (int i = 0; i < depth.length; i++) {
      if (weight[i] > 0) depth[i] = sum[i] / weight[i];
    }
  }
}
