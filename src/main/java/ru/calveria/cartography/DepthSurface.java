/*
 * Turns a grid of packed depth-interval classes into ARGB depth colours, with optional hill
 * shading. In colorize, classes are first masked by availability and single-pixel holes are
 * patched. Each pixel then gets chamfer distances to the nearest shallower and deeper class
 * boundary, which place it inside its interval. That estimate is nudged toward nearby survey
 * anchors, survey gaps are filled, SurveySupport.interpolate runs, and the result is smoothed
 * before colouring. Every long pass checks the stop supplier once per row and throws
 * CancellationException when it reports true.
 */
package ru.calveria.cartography;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

final class DepthSurface {
  /**
   * Line directions used by fillSurveyGaps: horizontal, vertical and both diagonals; each is
   * walked both ways from a gap pixel.
   */
  private static final int[][] AXES = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};

  /**
   * Clamps depth to 0..655.35 m so the centimetre value fits in 16 bits, and sets full alpha; for
   * example, 3.456 m gives 346.
   */
  static int encode(double depthMeters) {
    int centimeters = (int) Math.round(Math.max(0, Math.min(655.35, depthMeters)) * 100.0);
    return 0xff000000 | centimeters;
  }

  // Packs shallow and deep bounds in tenths of a meter: shallow in bits 12-23, deep in bits 0-11.
  static int interval(double shallowMeters, Double deepMeters) {
    // A missing deep bound collapses the interval to the shallow value, and the deep bound is
    // never stored below the shallow one; shallow 1.2 with deep 3.0 packs 12 above 30.
    int shallowTenths = Math.max(0, Math.min(4095, (int) Math.round(shallowMeters * 10.0)));
    int deepTenths = deepMeters == null
        ? shallowTenths : Math.max(shallowTenths, Math.min(4095, (int) Math.round(deepMeters * 10.0)));
    return 0xff000000 | (shallowTenths << 12) | deepTenths;
  }

  static void colorize(int[] output, int[] anchorCentimeters, int width, int height,
      float metersPerPixel, boolean shaded, BooleanSupplier stop) {
    // The class array itself receives the output colours.
    colorize(output, anchorCentimeters, null, width, height, metersPerPixel, shaded, stop);
  }

  /**
   * Works in place: classes holds interval words on entry and ARGB colours on return, with 0 for
   * no data; anchorCentimeters and availability may also be cleared.
   */
  static void colorize(int[] classes, int[] anchorCentimeters, int[] availability, int width, int height,
      float metersPerPixel, boolean shaded, BooleanSupplier stop) {
    int count = classes.length;
    if (availability != null) {
      for (int i = 0; i < count; i++) {
        // Availability pixels with alpha below 128 count as unavailable, and their class and
        // anchor are dropped.
        if (availability[i] >>> 24 < 128) availability[i] = 0;
        if (availability[i] == 0) {
          classes[i] = 0;
          anchorCentimeters[i] = 0;
        }
      }
    }
    // Holes are tested against this copy so that a filled pixel cannot trigger further fills.
    int[] original = classes.clone();
    for (int y = 1; y < height - 1; y++) for (int x = 1; x < width - 1; x++) {
      int i = y * width + x;
      // A hole is filled only when both horizontal neighbours share one class and both vertical
      // neighbours share one class.
      if ((availability == null || availability[i] != 0) && original[i] == 0
          && original[i - 1] != 0 && original[i - 1] == original[i + 1]
          && original[i - width] != 0 && original[i - width] == original[i + width]) {
        classes[i] = original[i - 1];
      }
    }
    // These arrays hold pixel distances to the nearest shallower and deeper class edge; infinity
    // means no such edge is reachable within the same class.
    float[] shallowOffset = new float[count];
    float[] deepOffset = new float[count];
    Arrays.fill(shallowOffset, Float.POSITIVE_INFINITY);
    Arrays.fill(deepOffset, Float.POSITIVE_INFINITY);
    // Seeds the boundary pixels at 0.5, half a pixel from the edge.
    for (int i = 0; i < count; i++) {
      if (classes[i] == 0) continue;
      int x = i % width;
      if (x != 0) boundary(i, i - 1, classes, shallowOffset, deepOffset);
      if (x + 1 < width) boundary(i, i + 1, classes, shallowOffset, deepOffset);
      if (i >= width) boundary(i, i - width, classes, shallowOffset, deepOffset);
      if (i + width < count) boundary(i, i + width, classes, shallowOffset, deepOffset);
    }
    // A forward sweep from the top-left and a backward sweep from the bottom-right spread the
    // seeds through each class region, with cost 1 for orthogonal steps and √2 for diagonal steps.
    int[] directions = {1, -1};
    for (int direction : directions) for (int pass = 0; pass < height; pass++) {
      if (stop.getAsBoolean()) throw new java.util.concurrent.CancellationException();
      int y = direction == 1 ? pass : height - 1 - pass;
      for (int step = 0; step < width; step++) {
        int x = direction == 1 ? step : width - 1 - step;
        int i = y * width + x;
        if (classes[i] == 0) continue;
        if (step > 0) propagate(i, i - direction, 1, classes, shallowOffset, deepOffset);
        if (pass > 0) {
          int above = i - direction * width;
          propagate(i, above, 1, classes, shallowOffset, deepOffset);
          if (step > 0) propagate(i, above - direction, 1.4142f, classes, shallowOffset, deepOffset);
          if (step + 1 < width) propagate(i, above + direction, 1.4142f, classes, shallowOffset, deepOffset);
        }
      }
    }

    float[] exact = new float[count];
    float[] smoothed = new float[count];
    for (int i = 0; i < count; i++) {
      if (classes[i] == 0) { exact[i] = Float.NaN; continue; }
      float shallow = ((classes[i] >> 12) & 0xfff) * 0.1f;
      float deep = (classes[i] & 0xfff) * 0.1f;
      float shallowDistance = shallowOffset[i], deepDistance = deepOffset[i];
      // The depth is interpolated by relative distance to each edge. For interval 2–4 m with
      // shallow distance 1.5 and deep distance 4.5, the result is 2 + 2·0.25 = 2.5 m. With only
      // one edge, the depth moves toward the midpoint as the distance grows compared with 12 m
      // worth of pixels. With no edges, it sits at the midpoint.
      float position = shallow + (deep - shallow) * (Float.isFinite(shallowDistance) && Float.isFinite(deepDistance)
          ? shallowDistance / (shallowDistance + deepDistance)
          : Float.isFinite(shallowDistance) ? 0.5f * shallowDistance / (shallowDistance + 12f / metersPerPixel)
          : Float.isFinite(deepDistance) ? 1f - 0.5f * deepDistance / (deepDistance + 12f / metersPerPixel)
          : 0.5f);
      exact[i] = position;
    }
    // This call reuses the two distance arrays as scratch space, so they no longer hold distances
    // after it returns.
    distributeAnchors(classes, anchorCentimeters, exact, shallowOffset, deepOffset, width, height, metersPerPixel, stop);
    fillSurveyGaps(exact, smoothed, anchorCentimeters, availability, width, height, metersPerPixel, stop);
    SurveySupport.interpolate(exact, anchorCentimeters, availability, width, height, metersPerPixel, stop);
    // Eight rounds of smoothing follow, with the centre weighted 2 and each finite 4-neighbour
    // weighted 1; NaN pixels stay NaN. After an even number of swaps, exact holds the latest
    // result.
    for (int iteration = 0; iteration < 8; iteration++) {
      if (stop.getAsBoolean()) throw new java.util.concurrent.CancellationException();
      for (int i = 0; i < count; i++) {
        if (Float.isNaN(exact[i])) { smoothed[i] = exact[i]; continue; }
        float sum = exact[i] * 2f;
        int divisor = 2;
        if (i % width > 0 && Float.isFinite(exact[i - 1])) { sum += exact[i - 1]; divisor++; }
        if (i % width + 1 < width && Float.isFinite(exact[i + 1])) { sum += exact[i + 1]; divisor++; }
        if (i >= width && Float.isFinite(exact[i - width])) { sum += exact[i - width]; divisor++; }
        if (i + width < count && Float.isFinite(exact[i + width])) { sum += exact[i + width]; divisor++; }
        smoothed[i] = sum / divisor;
      }
      float[] swap = exact;
      exact = smoothed;
      smoothed = swap;
    }

    for (int y = 0; y < height; y++) {
      if (stop.getAsBoolean()) throw new java.util.concurrent.CancellationException();
      for (int x = 0; x < width; x++) {
        int i = y * width + x;
        // Pixels that still have no depth become fully transparent zero.
        if (!Float.isFinite(exact[i])) {
          classes[i] = 0;
          continue;
        }
        int base = ChartAppearance.amber(exact[i]);
        if (!shaded) {
          classes[i] = base;
        } else {
          // The slope along x and along y, each in depth per metre, drives the shading.
          classes[i] = shade(base, gradient(exact, i, x, width, 1, metersPerPixel),
              gradient(exact, i, y, height, width, metersPerPixel));
        }
      }
    }
  }

  static int shade(int color, float gradientX, float gradientY) {
    // Each slope is magnified 8 times, then turned into a light factor clamped to 0.75..1.16. Flat
    // ground gives 0.45 + 0.55 = 1.0, which leaves the colour unchanged.
    gradientX *= 8f;
    gradientY *= 8f;
    float light = (float) Math.max(0.75, Math.min(1.16,
        0.45 + (0.55 - gradientX * 0.52 - gradientY * 0.41)
            / Math.sqrt(1 + gradientX * gradientX + gradientY * gradientY)));
    return 0xff000000 | (channel(color >> 16, light) << 16)
        | (channel(color >> 8, light) << 8) | channel(color, light);
  }

  /**
   * Fills NaN pixels inside the available area. Results go to target and are copied back only at
   * the end, so filled pixels never act as endpoints for other gaps.
   */
  private static void fillSurveyGaps(float[] source, float[] target, int[] anchors, int[] availability,
      int width, int height, float metersPerPixel, BooleanSupplier stop) {
    System.arraycopy(source, 0, target, 0, source.length);
    for (int y = 0; y < height; y++) {
      if (stop.getAsBoolean()) throw new java.util.concurrent.CancellationException();
      for (int x = 0; x < width; x++) {
        int index = y * width + x;
        if (Float.isFinite(source[index]) || availability != null && availability[index] == 0) continue;
        float weightedDepth = 0, totalWeight = 0;
        for (int[] axis : AXES) {
          int dx = axis[0], dy = axis[1], step = dy * width + dx;
          float lineStep = dx != 0 && dy != 0 ? 1.4142f : 1f;
          // The search covers at most 48 m and at most 24 steps per line. At 4 m per pixel that is
          // 12 steps straight and 8 steps diagonally.
          int maxSteps = Math.min(24, (int) (48f / (metersPerPixel * lineStep)));
          int start = edge(source, availability, width, height, x, y, -dx, -dy, maxSteps);
          if (start == 0) continue;
          // The search ahead gets only the steps the search behind did not use, so a line never
          // spans more than maxSteps.
          int end = edge(source, availability, width, height, x, y, dx, dy, maxSteps - start);
          if (end == 0) continue;
          float before = source[index - start * step], after = source[index + end * step];
          // Lines whose two ends differ by more than 3 m are skipped, so depths are not
          // interpolated across a steep edge.
          if (Math.abs(before - after) > 3f) continue;
          float length = metersPerPixel * lineStep * (start + end);
          // Lines are weighted by inverse squared length, so shorter spans dominate.
          float weight = 1f / (length * length);
          weightedDepth += (before + (after - before) * start / (float) (start + end)) * weight;
          totalWeight += weight;
        }
        if (totalWeight > 0) {
          float interpolated = weightedDepth / totalWeight;
          float anchor = (anchors[index] & 0xffff) * 0.01f;
          // An anchor within 1.5 m of the interpolated depth replaces it.
          target[index] = anchors[index] != 0 && Math.abs(anchor - interpolated) < 1.5f
              ? anchor : interpolated;
        }
      }
    }
    System.arraycopy(target, 0, source, 0, source.length);
  }

  /**
   * Returns how many steps away the first finite depth lies. It returns 0 when no finite depth is
   * found: on leaving the grid, on reaching an unavailable pixel, or on exhausting the maximum.
   */
  private static int edge(float[] depths, int[] availability, int width, int height,
      int startX, int startY, int dx, int dy, int maximum) {
    int x = startX, y = startY;
    for (int distance = 1; distance <= maximum; distance++) {
      x += dx;
      y += dy;
      if (x < 0 || x >= width || y < 0 || y >= height
          || availability != null && availability[y * width + x] == 0) return 0;
      if (Float.isFinite(depths[y * width + x])) return distance;
    }
    return 0;
  }

  private static void distributeAnchors(int[] classes, int[] anchors, float[] depth, float[] residual,
      float[] weight, int width, int height, float metersPerPixel, BooleanSupplier stop) {
    // The neighbourhood is about 25 m, held to 2..14 pixels; at 5 m per pixel the radius is 5.
    int radius = Math.max(2, Math.min(14, Math.round(25f / metersPerPixel)));
    for (int y = 0; y < height; y++) {
      if (stop.getAsBoolean()) throw new java.util.concurrent.CancellationException();
      for (int x = 0; x < width; x++) {
        int index = y * width + x;
        float sumResidual = 0, sumWeight = 0;
        // The first pass gathers, along each row, anchor-minus-estimate residuals from pixels of
        // the same class, weighted by a linear falloff with distance.
        if (classes[index] != 0) {
          for (int i = Math.max(0, x - radius);
              i <= Math.min(width - 1, x + radius); i++) {
            int neighbor = y * width + i;
            if (anchors[neighbor] == 0 || classes[neighbor] != classes[index]) continue;
            float possibleResidual = (anchors[neighbor] & 0xffff) * 0.01f - depth[neighbor];
            float intervalWidth = ((classes[neighbor] & 0xfff) - ((classes[neighbor] >> 12) & 0xfff)) * 0.1f;
            // Residuals larger than the interval width plus 0.12 m are ignored as inconsistent
            // with the class.
            if (Math.abs(possibleResidual) > intervalWidth + 0.12f) continue;
            float neighborWeight = 1f - Math.abs(x - i) / (float) (radius + 1);
            sumResidual += possibleResidual * neighborWeight;
            sumWeight += neighborWeight;
          }
        }
        residual[index] = sumResidual;
        weight[index] = sumWeight;
      }
    }
    for (int y = 0; y < height; y++) {
      if (stop.getAsBoolean()) throw new java.util.concurrent.CancellationException();
      for (int x = 0; x < width; x++) {
        int index = y * width + x;
        if (classes[index] == 0) continue;
        // The second pass blends those row sums along columns. The starting weight of 0.3 damps
        // corrections where anchor support is sparse.
        float sumResidual = 0, sumWeight = 0.3f;
        for (int i = Math.max(0, y - radius);
            i <= Math.min(height - 1, y + radius); i++) {
          int neighbor = i * width + x;
          if (classes[index] != classes[neighbor]) continue;
          float neighborWeight = 1f - Math.abs(y - i) / (float) (radius + 1);
          sumResidual += residual[neighbor] * neighborWeight;
          sumWeight += weight[neighbor] * neighborWeight;
        }
        // The corrected depth is clamped back inside the pixel's own interval.
        depth[index] = Math.max(((classes[index] >> 12) & 0xfff) * 0.1f,
            Math.min((classes[index] & 0xfff) * 0.1f, depth[index] + sumResidual / sumWeight));
      }
    }
  }

  private static void boundary(int index, int neighbor, int[] classes,
      float[] shallowDistance, float[] deepDistance) {
    if (classes[neighbor] == 0) return;
    // Comparing packed words orders classes first by shallow bound, because the shallow bound sits
    // in the higher bits and every word has the same alpha.
    if (classes[neighbor] < classes[index]) shallowDistance[index] = 0.5f;
    if (classes[neighbor] > classes[index]) deepDistance[index] = 0.5f;
  }

  private static void propagate(int index, int source, float distance, int[] classes,
      float[] shallowDistance, float[] deepDistance) {
    // Distances spread only within one class, so they measure paths that stay inside the region.
    if (classes[index] != classes[source]) return;
    shallowDistance[index] = Math.min(shallowDistance[index], shallowDistance[source] + distance);
    deepDistance[index] = Math.min(deepDistance[index], deepDistance[source] + distance);
  }

  private static float gradient(float[] depth, int index, int position, int extent, int step,
      float metersPerPixel) {
    // The central difference is zero on the border rows and columns, and also when either
    // neighbour has no finite depth.
    if (position == 0 || position + 1 == extent) return 0;
    float delta = depth[index + step] - depth[index - step];
    return Float.isFinite(delta) ? delta / (metersPerPixel * 2f) : 0;
  }

  private static int channel(int value, float factor) {
    int source = value & 0xff;
    // A factor below 1 darkens the channel proportionally. A factor above 1 blends it toward
    // white: 100 at 1.16 becomes 125.
    return Math.round(factor <= 1f ? source * factor : source + (255 - source) * (factor - 1f));
  }

}
