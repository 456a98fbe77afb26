/*
 * Holds one rotation angle with its cached sine and cosine, and rotates points between chart
 * east/north and screen axes. mapX and mapY invert screenX and screenY. Until set is called,
 * cosine 1 and sine 0 make every conversion the identity. frameWidth and frameHeight give the
 * bounding box of a rotated rectangle.
 */
package ru.calveria.cartography;

/**
 * Rotates coordinates between chart and screen by one bearing.
 */
final class ChartBearing {
    private double degrees;
    private double sine;
    private double cosine = 1;

    static double normalize(double angle) {
        // Java's % keeps the sign of the dividend, so the result is brought into [-180, 180). For
        // example, 190 becomes -170 and -190 becomes 170.
        double value = angle % 360;
        if (value < -180) value += 360;
        else if (value >= 180) value -= 360;
        return value;
    }

    void set(double angle) {
        degrees = normalize(angle);
        double radians = Math.toRadians(degrees);
        cosine = Math.cos(radians);
        sine = Math.sin(radians);
    }

    float degrees() {
        return (float) degrees;
    }

    double screenX(double east, double north) {
        return cosine * east - sine * north;
    }

    double screenY(double east, double north) {
        return sine * east + cosine * north;
    }

    double mapX(double screenX, double screenY) {
        return cosine * screenX + sine * screenY;
    }

    double mapY(double screenX, double screenY) {
        return -sine * screenX + cosine * screenY;
    }

    int frameWidth(int width, int height) {
        // Subtracting 1e-8 stops rounding noise from pushing ceil up a pixel. At 90° a 100×50
        // frame yields 50, not 51.
        return (int)Math.ceil(Math.abs(cosine) * width + Math.abs(sine) * height - 1.0e-8);
    }

    int frameHeight(int width, int height) {
        return (int)Math.ceil(Math.abs(sine) * width + Math.abs(cosine) * height - 1.0e-8);
    }
}
