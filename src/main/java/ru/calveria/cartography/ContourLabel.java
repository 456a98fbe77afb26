/*
 * Finds where to draw a depth label along a projected isobath: place scans a polyline of screen
 * points for the longest run that stays inside a margin around the screen, then puts the label at
 * the middle of that run, rotated along it. clip cuts one segment to the margin rectangle and
 * serves both passes of place. A null result means no label fits.
 */
package ru.calveria.cartography;

/** Непрерывная экранная надпись изобаты. */
final class ContourLabel {
    final double depth;
    /**
     * Label centre in screen pixels, text angle in degrees within -90 to 90, and the length of the
     * run it was placed on.
     */
    final float x, y, angle, runLength;

    private ContourLabel(double depth, float x, float y, float angle,
                         float runLength) {
        this.depth = depth;
        this.x = x;
        this.y = y;
        this.angle = angle;
        this.runLength = runLength;
    }

    /**
     * segments holds consecutive x, y points of one polyline, and each step of 2 takes the line
     * from one point to the next; d scales the pixel margin and lengths. With d = 2 the margin is
     * 36 pixels and a run needs at least 80 pixels.
     */
    static ContourLabel place(double depth, float[] segments, int width, int height, float d) {
        float margin = 18 * d;
        if (!Double.isFinite(depth) || width <= margin * 2 || height <= margin * 2) return null;
        float visible = 0;
        int bestStart = 0, bestEnd = 0, currentStart = 0;
        float best = 0;
        float[] clipped = new float[4];
        // Ищем самый длинный непрерывный участок внутри поля экрана.
        for (int i = 0; i + 3 < segments.length; i += 2) {
            boolean inside = clip(segments, i, clipped, margin, width - margin, height - margin);
            if (!inside) {
                visible = 0;
                continue;
            }
            if (visible == 0) currentStart = i;
            visible += (float) Math.hypot(clipped[2] - clipped[0], clipped[3] - clipped[1]);
            if (visible > best) {
                best = visible;
                bestStart = currentStart;
                bestEnd = i;
            }
            // A segment whose end leaves the field was cut at the border, so the run cannot
            // continue past it.
            if (segments[i + 2] < margin || segments[i + 2] > width - margin
                    || segments[i + 3] < margin || segments[i + 3] > height - margin) {
                visible = 0;
            }
        }
        if (best < 40 * d) return null;
        // Три точки вокруг середины участка: средняя задаёт положение,
        // крайние — направление надписи.
        float[] points = new float[6];
        float travelled = 0;
        int copy = 0;
        for (int i = bestStart; i <= bestEnd && copy < 3; i += 2) {
            if (!clip(segments, i, clipped, margin, width - margin, height - margin)) continue;
            float dx = clipped[2] - clipped[0], dy = clipped[3] - clipped[1];
            float length = (float) Math.hypot(dx, dy);
            if (length == 0) continue;
            while (copy < 3) {
                // Targets lie at best/2 - 8d, best/2 and best/2 + 8d along the run; with best =
                // 100 and d = 2 they are 34, 50 and 66 pixels from its start.
                float requested = (copy - 1) * 8 * d
                        + best / 2;
                if (requested > travelled + length) break;
                float fraction = (requested - travelled) / length;
                points[copy * 2] = clipped[0] + dx * fraction;
                points[copy * 2 + 1] = clipped[1] + dy * fraction;
                copy++;
            }
            travelled += length;
        }
        float dx = points[4] - points[0];
        float dy = points[5] - points[1];
        // Fewer than three points, or end points closer than 8d because the run bends back
        // sharply, give no label.
        if (copy < 3 || Math.hypot(dx, dy) < 8f * d) return null;
        float degrees = (float) Math.toDegrees(Math.atan2(dy, dx));
        // Keeps the text upright: 150 degrees becomes -30 and -120 becomes 60.
        if (degrees > 90) degrees -= 180;
        if (degrees < -90) degrees += 180;
        return new ContourLabel(depth, points[2],
                points[3], degrees, best);
    }

    /**
     * Parametric clip of one segment to the box from minX to maxX horizontally and from minX to
     * maxY vertically, so minX is the lower bound on both axes. Each axis narrows the range of the
     * segment parameter, and the clipped end points go to output. Example: x from 0 to 100 with
     * bounds 18 and 82 keeps the parameter from 0.18 to 0.82, that is x from 18 to 82.
     */
    private static boolean clip(float[] input, int offset, float[] output,
                                float minX, float maxX, float maxY) {
        float dx = input[offset + 2] - input[offset];
        float dy = input[offset + 3] - input[offset + 1];
        float start = 0, end = 1;
        if (dx == 0) {
            if (input[offset] < minX || input[offset] > maxX) return false;
        } else {
            float a = (minX - input[offset]) / dx;
            float b = (maxX - input[offset]) / dx;
            start = Math.max(start, Math.min(a, b));
            end = Math.min(end, Math.max(a, b));
        }
        if (dy == 0) {
            if (input[offset + 1] < minX || input[offset + 1] > maxY) return false;
        } else {
            float a = (minX - input[offset + 1]) / dy;
            float b = (maxY - input[offset + 1]) / dy;
            start = Math.max(start, Math.min(a, b));
            end = Math.min(end, Math.max(a, b));
        }
        // When start is not below end the segment has no stretch inside the box, including when it
        // only touches the box at one point.
        if (start >= end) return false;
        output[0] = input[offset] + dx * start;
        output[1] = input[offset + 1] + dy * start;
        output[2] = input[offset] + dx * end;
        output[3] = input[offset + 1] + dy * end;
        return true;
    }
}
