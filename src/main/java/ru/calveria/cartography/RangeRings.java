/*
 * Draws three geodesic rings around a position at a rounded spacing, with ticks every 5 degrees on
 * the outer ring, arrows at the four compass points, bearing labels every 15 degrees and distance
 * labels on the inner two rings. Ring points come from destination on the sphere and are projected
 * through the given ScreenProject. prepare stores them in paths relative to the projected centre.
 * draw reuses those paths until position, spacing, scale or rotation changes, and only translates
 * the canvas to the centre each frame.
 */
package ru.calveria.cartography;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

/**
 * Geodesic range rings with bearing ticks, cardinal arrows and labels, drawn around a position.
 */
final class RangeRings {
    private static final String[] CARDINALS = {"N", "E", "S", "W"};
    private static final double[] STEPS = {1, 2, 2.5, 5, 10};

    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path rings = new Path();
    private final Path ticks = new Path();
    private final Path arrows = new Path();
    private final double[] geo = new double[2];
    private final float[] point = new float[2];
    private final float[] centre = new float[2];
    /**
     * Slots 0 to 23 hold the labels at each 15 degree bearing (slot = bearing / 15); slots 24 and
     * 25 hold the inner rings' distances.
     */
    private final float[] labelX = new float[26];
    private final float[] labelY = new float[26];
    private final float[] labelAngle = new float[26];
    private final String[] text = new String[26];

    // Inputs of the last prepared screen geometry.
    private double previousLon = Double.NaN;
    private double previousLat;
    private double previousScale;
    private double previousStep;
    private float previousRotation;
    private boolean showMinorLabels;

    RangeRings() {
        ink.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        ink.setTextAlign(Paint.Align.CENTER);
        ink.setStrokeJoin(Paint.Join.ROUND);
        // Every sixth slot is a compass letter, e.g. slot 6 (90 degrees) is E; the others show
        // their bearing, e.g. slot 3 shows 45.
        for (int index = 0; index < 24; index++)
            text[index] = index % 6 == 0 ? CARDINALS[index / 6]
                    : Integer.toString(index * 15);
    }

    static double step(double outerMetres) {
        if (!(outerMetres > 0)) return 0;
        // The candidate nearest on a log scale wins: 370 has decade 100, and 500 (ratio 0.74)
        // beats 250 (ratio 1.48), giving 500.
        double decade = Math.pow(10, Math.floor(Math.log10(outerMetres)));
        double best = decade;
        for (double candidate : STEPS)
            if (Math.abs(Math.log(outerMetres / (decade * candidate)))
                    < Math.abs(Math.log(outerMetres / best))) best = decade * candidate;
        return best;
    }

    static String distance(double metres) {
        // Kilometres from 1000 m and centimetres below 1 m, rounded to tenths with a comma that is
        // dropped when zero: 2500 gives 2,5 km and 0.35 gives 35 cm.
        double value = metres >= 1000 ? metres / 1000 : metres < 1 ? metres * 100 : metres;
        long tenths = Math.round(value * 10);
        String number = tenths % 10 == 0 ? Long.toString(tenths / 10)
                : (tenths / 10) + "," + (tenths % 10);
        return number + (metres >= 1000 ? " км" : metres < 1 ? " см" : " м");
    }

    static void destination(double lon, double lat, double metres, double bearingDegrees,
                            double[] out) {
        double latitude = Math.toRadians(lat);
        double bearing = Math.toRadians(bearingDegrees);
        double angular = metres / MapRuler.EARTH_RADIUS_METRES;
        double sinLatitude = Math.sin(latitude);
        double cosLatitude = Math.cos(latitude);
        double sinAngular = Math.sin(angular);
        double cosAngular = Math.cos(angular);
        double endLatitude = sinLatitude * cosAngular
                + cosLatitude * sinAngular * Math.cos(bearing);
        out[0] = lon + Math.toDegrees(Math.atan2(Math.sin(bearing) * sinAngular * cosLatitude,
                cosAngular - sinLatitude * endLatitude));
        out[1] = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, endLatitude))));
    }

    void draw(Canvas canvas, int width, int height, float density, double lon, double lat,
              double scale, float rotation, String endSign, UserMarks.ScreenProject project) {
        // Views under 90 dp on their short side get no rings.
        if (Math.min(width, height) < 90 * density || !(scale > 0)) return;
        // scale is metres per pixel, so the spacing is a round value near a tenth of the short
        // side: 1080 px at 2 m/px gives 216 m, rounded to 200, so the rings sit at 200, 400 and
        // 600 m.
        double outerMetres = step(Math.min(width, height) * 0.1 * scale);
        float margin = 40 * density;
        float[] centre = this.centre;
        // Three rings with some slack for ticks, arrows and labels.
        double reach = 3 * 1.4 * outerMetres / scale + margin;
        // The centre must be projected before prepare, because at measures every point from it.
        project.point(lon, lat, centre);
        if (centre[0] < -reach || centre[0] > width + reach
                || centre[1] < -reach || centre[1] > height + reach) return;
        // Moving only the projected centre needs no rebuild, as the translate below absorbs it;
        // rotation is not read by prepare and serves only to invalidate the paths.
        if (lon != previousLon || lat != previousLat || outerMetres != previousStep
                || scale != previousScale || rotation != previousRotation) {
            prepare(lon, lat, outerMetres, scale, density, project);
            previousLon = lon;
            previousLat = lat;
            previousScale = scale;
            previousStep = outerMetres;
            previousRotation = rotation;
        }
        canvas.save();
        canvas.translate(centre[0], centre[1]);
        // Rings and ticks are drawn twice, a wide dark stroke under a thin light one, so they show
        // against any background.
        ink.setStyle(Paint.Style.STROKE);
        ink.setColor(0xA02A302E);
        ink.setStrokeWidth(1.85f * density);
        canvas.drawPath(rings, ink);
        canvas.drawPath(ticks, ink);
        ink.setColor(0xFAFAFFFA);
        ink.setStrokeWidth(0.85f * density);
        canvas.drawPath(rings, ink);
        canvas.drawPath(ticks, ink);
        ink.setColor(0xCA223029);
        ink.setStrokeWidth(1.8f * density);
        canvas.drawPath(arrows, ink);
        ink.setStyle(Paint.Style.FILL);
        ink.setColor(0xFFFCFFF9);
        canvas.drawPath(arrows, ink);
        for (int index = 0; index < text.length; index++) {
            // Without room, only labels at multiples of 45 degrees and the distance labels appear.
            if (!showMinorLabels && index < 24 && index % 3 != 0) continue;
            float textSize = index < 24 && index % 6 == 0 ? 13.5f
                    : index < 24 && index % 3 != 0 ? 8.6f : 10.8f;
            int ringColor = index == 0 ? 0xFFFF7564 : 0xFFFCFFF9;
            caption(canvas, text[index], labelX[index], labelY[index], labelAngle[index],
                    textSize * density, density, ringColor);
        }
        if (endSign != null) caption(canvas, endSign, 0, 22 * density, 0, 10 * density,
                density, 0xFFFCFFF9);
        canvas.restore();
    }

    private void prepare(double lon, double lat, double step, double scale, float density,
                         UserMarks.ScreenProject project) {
        rings.rewind();
        ticks.rewind();
        arrows.rewind();
        for (int ring = 0; ring < 3; ring++) {
            double metres = step * (ring + 1);
            for (int degree = 0; degree < 360; degree += 4) {
                at(lon, lat, metres, degree, project);
                if (degree == 0) rings.moveTo(point[0], point[1]);
                else rings.lineTo(point[0], point[1]);
            }
            rings.close();
            // The outer ring gets no distance label; the inner two are labelled where they cross
            // north.
            if (ring < 2) {
                at(lon, lat, metres, 0, project);
                labelX[24 + ring] = point[0];
                labelY[24 + ring] = point[1];
                text[24 + ring] = distance(metres);
            }
        }
        double outerMetres = step * 3;
        float outerPixels = (float) (outerMetres / scale);
        // Minor labels need an outer ring radius of at least 72 dp.
        showMinorLabels = outerPixels >= 72 * density;
        float arrowLength = Math.min(outerPixels * 0.28f, 29 * density);
        float arrowWidth = arrowLength * 0.22f;
        for (int degree = 0; degree < 360; degree += 5) {
            at(lon, lat, outerMetres, degree, project);
            float x = point[0];
            float y = point[1];
            float radius = (float) Math.hypot(x, y);
            // A point within a pixel of the centre gives no usable outward direction.
            if (radius < 1) continue;
            float ux = x / radius;
            float uy = y / radius;
            boolean cardinal = degree % 45 == 0;
            float tickLength = (cardinal ? 9 : degree % 15 == 0 ? 5 : 2.3f) * density;
            ticks.moveTo(x, y);
            ticks.lineTo(x + ux * tickLength, y + uy * tickLength);
            if (degree % 15 == 0) {
                boolean major = degree % 90 == 0;
                if (major) {
                    // The arrow is a triangle with its base across the radius on the ring and its
                    // tip arrowLength outside.
                    float baseX = x - uy * arrowWidth;
                    float baseY = y + ux * arrowWidth;
                    arrows.moveTo(baseX, baseY);
                    arrows.lineTo(x + ux * arrowLength, y + uy * arrowLength);
                    arrows.lineTo(x + uy * arrowWidth, y - ux * arrowWidth);
                    arrows.close();
                }
                // Labels at multiples of 90 degrees sit on the arrow base; the rest move inward,
                // 1.5 dp at other multiples of 45 and 6.5 dp elsewhere.
                float outward = major ? 0 : (cardinal ? -1.5f : -6.5f) * density;
                labelX[degree / 15] = x + ux * outward;
                labelY[degree / 15] = y + uy * outward;
                float angle = 0;
                if (!major) {
                    // Turns the text along the ring, then folds it into -90..90 so it never reads
                    // upside down: at the lower right (ux = uy = 0.707) atan2 gives 135, drawn at
                    // -45.
                    angle = (float) Math.toDegrees(Math.atan2(ux, -uy));
                    if (angle > 90) angle -= 180;
                    else if (angle < -90) angle += 180;
                }
                labelAngle[degree / 15] = angle;
            }
        }
    }

    private void caption(Canvas canvas, String value, float x, float y, float angle,
                         float size, float density, int foreground) {
        canvas.save();
        canvas.rotate(angle, x, y);
        ink.setTextSize(size);
        // Ascent and descent depend on the size set above; shifting by half their sum centres the
        // text vertically on y.
        float baseline = y - (ink.ascent() + ink.descent()) * 0.5f;
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(2.7f * density);
        ink.setColor(0xF0212524);
        canvas.drawText(value, x, baseline, ink);
        ink.setStyle(Paint.Style.FILL);
        ink.setColor(foreground);
        canvas.drawText(value, x, baseline, ink);
        canvas.restore();
    }

    private void at(double lon, double lat, double metres, double bearingDegrees,
                    UserMarks.ScreenProject project) {
        destination(lon, lat, metres, bearingDegrees, geo);
        project.point(geo[0], geo[1], point);
        // Points become relative to the projected centre, matching the canvas translation in draw.
        point[0] -= centre[0];
        point[1] -= centre[1];
    }
}
