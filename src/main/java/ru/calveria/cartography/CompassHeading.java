/*
 * Reports the device heading in degrees from north to a listener, computed from the rotation
 * vector sensor or, when that cannot be registered, from accelerometer and magnetometer readings
 * combined. start picks the sensor source, onSensorChanged turns each reading into a heading for
 * the current display rotation, and stop unregisters and reports an unknown heading. setLocation
 * supplies a magnetic declination that is added for one day, and the listener's second argument
 * says whether it was. Small repeated changes and bursts are suppressed, and unusable readings
 * report NaN once.
 */
package ru.calveria.cartography;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;

/**
 * Курс по сенсору вектора вращения, а при его отсутствии — по акселерометру
 * и магнитометру. Магнитный курс пересчитывается в истинный по склонению для
 * последнего местоположения, пока оно не устарело.
 */
final class CompassHeading implements SensorEventListener {
    interface Listener {
        void changed(float trueHeading, boolean known);
    }

    private final SensorManager sensors;
    private final Display display;
    private final Listener listener;
    /**
     * Device-to-world rotation matrix, rebuilt on every usable reading.
     */
    private final float[] rotation = new float[9];
    /**
     * The same matrix remapped to screen axes for the current display rotation.
     */
    private final float[] screen = new float[9];
    private final float[] gravity = new float[3];
    private final float[] magnetic = new float[3];
    private boolean listening;
    private boolean fallback;
    private boolean hasGravity;
    private boolean hasMagnetic;
    private float declination;
    /**
     * elapsedRealtime in milliseconds until which declination is applied; zero until setLocation
     * accepts a fix.
     */
    private long referenceExpires;
    /**
     * Last heading sent to the listener, NaN when none is known; lastTime holds that reading's
     * sensor timestamp in nanoseconds.
     */
    private float last = Float.NaN;
    private long lastTime;

    CompassHeading(
            Context context,
            Display display,
            Listener listener) {
        this.sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.display = display;
        this.listener = listener;
    }

    /**
     * Does nothing when already listening or when there is no sensor service. If only one of the
     * fallback sensors registers, unregisterListener drops it and the object is left not
     * listening.
     */
    void start() {
        if (!listening) {
            if (sensors == null) return;
            Sensor vector = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (vector != null && sensors.registerListener(this, vector, SensorManager.SENSOR_DELAY_UI)) {
                listening = true;
                return;
            }
            Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (accelerometer != null && magnetometer != null
                    && sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
                    && sensors.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI)) {
                fallback = true;
                listening = true;
                return;
            }
            sensors.unregisterListener(this);
        }
    }

    void stop() {
        // stop always notifies NaN with known false, even if start never registered anything.
        if (listening) sensors.unregisterListener(this);
        listening = hasGravity = hasMagnetic = fallback = false;
        last = Float.NaN;
        lastTime = 0;
        listener.changed(Float.NaN, false);
    }

    void setLocation(Location location) {
        // Fix age in nanoseconds on the elapsed realtime clock; fixes from the future or older
        // than two minutes are ignored and the previous declination stays.
        long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        if (age < 0 || age > 120_000_000_000L) return;
        // Declination is computed for the fix position and the current wall-clock time, with
        // altitude 0 when the fix has none.
        declination = new GeomagneticField(
                (float) location.getLatitude(),
                (float) location.getLongitude(),
                location.hasAltitude() ? (float) location.getAltitude() : 0,
                System.currentTimeMillis()).getDeclination();
        // Склонение применяется в течение суток после последней точки.
        referenceExpires = SystemClock.elapsedRealtime() + 86_400_000L;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!listening) return;
        // Unreliable accelerometer readings are only dropped; an unreliable magnetometer or
        // rotation vector reading clears the heading.
        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) unknown();
            return;
        }
        if (fallback) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(event.values, 0, gravity, 0, 3);
                hasGravity = true;
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, magnetic, 0, 3);
                hasMagnetic = true;
            } else return;
            // Both vectors must have arrived since start, or since unknown last cleared the
            // magnetometer flag.
            if (!hasGravity || !hasMagnetic) return;
            if (!SensorManager.getRotationMatrix(rotation, null, gravity, magnetic)) return;
        } else {
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
        }
        int x, y;
        // These axis pairs turn device axes into screen axes, so the heading follows the top of
        // the screen in every display rotation.
        switch (display.getRotation()) {
            case Surface.ROTATION_90 -> {
                x = SensorManager.AXIS_Y;
                y = SensorManager.AXIS_MINUS_X;
            }
            case Surface.ROTATION_180 -> {
                x = SensorManager.AXIS_MINUS_X;
                y = SensorManager.AXIS_MINUS_Y;
            }
            case Surface.ROTATION_270 -> {
                x = SensorManager.AXIS_MINUS_Y;
                y = SensorManager.AXIS_X;
            }
            default -> {
                x = SensorManager.AXIS_X;
                y = SensorManager.AXIS_Y;
            }
        }
        if (!SensorManager.remapCoordinateSystem(rotation, x, y, screen)) return;
        // screen[7] is the upward component of the screen's y axis; above 0.76 the device stands
        // nearly upright, so the heading comes from the negated z column, the direction the back
        // of the device faces, instead of the y column.
        boolean invert = screen[7] > 0.76f;
        double east = invert ? -screen[2] : screen[1];
        double north = invert ? -screen[5] : screen[4];
        // При слишком малой горизонтальной проекции азимут неустойчив.
        if (Math.hypot(east, north) < 0.08) {
            unknown();
            return;
        }
        // Without a fix accepted in the last day the heading stays magnetic and is reported with
        // known false.
        boolean trusted = SystemClock.elapsedRealtime() < referenceExpires;
        float heading = (float) Math.toDegrees(Math.atan2(east, north))
                + (trusted ? declination : 0);
        // Change against the last reported value, taken through ChartBearing.normalize; zero for
        // the first reading.
        float delta = Float.isNaN(last) ? 0 : (float) ChartBearing.normalize(heading - last);
        // Changes under 0.65 degrees are dropped unless half a second has passed, so a steady
        // heading is still re-sent once that time is up.
        if (!Float.isNaN(last)
            && Math.abs(delta) < 0.65f
            && (event.timestamp - lastTime) < 500_000_000L) {
            return;
        }
        // Ограничиваем частоту обновлений.
        if (event.timestamp - lastTime < 55_000_000L && !Float.isNaN(last)) return;
        // Folds the value into 0 to 360: -10 becomes 350 and 370 becomes 10.
        last = (heading % 360f + 360f) % 360f;
        lastTime = event.timestamp;
        listener.changed(last, trusted);
    }

    /**
     * Clears the magnetometer flag so the fallback waits for a fresh magnetometer reading, and
     * notifies only on the change from a known heading to NaN.
     */
    private void unknown() {
        hasMagnetic = false;
        if (!Float.isNaN(last)) {
            last = Float.NaN;
            listener.changed(last, false);
        }
    }

    /**
     * Same rule as in onSensorChanged: only a sensor other than the accelerometer turning
     * unreliable clears the heading.
     */
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() != Sensor.TYPE_ACCELEROMETER
            && accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            unknown();
        }
    }
}
