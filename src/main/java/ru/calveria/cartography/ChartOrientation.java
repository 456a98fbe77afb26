/*
 * Keeps the selected orientation mode, the chart rotation, and a remembered mode and rotation
 * while a North toggle is temporarily in effect. update turns heading or course readings into a
 * rotation. The restoreRotation flag lets update return a stored rotation once, after construction
 * or after a toggle back, while no azimuth is available yet. modeToSave and rotationToSave report
 * the remembered state instead of the temporary North.
 */
package ru.calveria.cartography;

/**
 * Tracks the chosen chart orientation mode and its rotation.
 */
final class ChartOrientation {
    enum Mode {
        NORTH,
        HEADING,
        COURSE,
        MANUAL
    }

    private Mode active;
    private double rotation;
    private Mode returnMode;
    private double returnRotation;
    private boolean restoreRotation;

    ChartOrientation() {
        this(Mode.NORTH, 0);
    }

    ChartOrientation(Mode mode, double manualDegrees) {
        active = mode == null ? Mode.NORTH : mode;
        rotation = active == Mode.NORTH ? 0 : normalizedOr(manualDegrees, 0);
        // Only a finite manual angle counts as a real rotation to restore. A NaN angle leaves
        // rotation 0 with nothing to restore.
        restoreRotation = active != Mode.NORTH && Double.isFinite(manualDegrees);
    }

    Mode mode() {
        return active;
    }

    boolean needsCourse() {
        return active == Mode.HEADING || active == Mode.COURSE;
    }

    void select(Mode mode, double fallbackDegrees) {
        if (mode == null) throw new IllegalArgumentException("Orientation mode is required");
        returnMode = null;
        active = mode;
        // A non-finite fallback keeps the previous rotation.
        rotation = active == Mode.NORTH ? 0 : normalizedOr(fallbackDegrees, rotation);
        restoreRotation = false;
    }

    /**
     * This works as a two-call toggle. MANUAL at 30° becomes NORTH at 0, then MANUAL at 30° again.
     * Starting from NORTH, the first call switches to HEADING.
     */
    void toggleNorth(double currentRotation) {
        if (returnMode != null) {
            active = returnMode;
            rotation = returnRotation;
            returnMode = null;
            restoreRotation = true;
            return;
        }
        returnMode = active;
        returnRotation = active == Mode.NORTH
                ? 0 : normalizedOr(currentRotation, rotation);
        active = active == Mode.NORTH ? Mode.HEADING : Mode.NORTH;
        rotation = 0;
        restoreRotation = false;
    }

    /** Returns the mode to persist, ignoring a temporary North override. */
    Mode modeToSave() {
        return returnMode == null ? active : returnMode;
    }

    /** Returns the rotation paired with {@link #modeToSave()}, not the temporary North zero. */
    double rotationToSave(double currentRotation) {
        if (returnMode != null) return returnRotation;
        if (active == Mode.NORTH) return 0;
        // HEADING and COURSE prefer the caller's live rotation when it is finite. A pending
        // restore keeps the stored value instead.
        return active == Mode.MANUAL || restoreRotation
                ? rotation : normalizedOr(currentRotation, rotation);
    }

    double update(double headingDegrees, double fallbackDegrees,
                  double courseDegrees) {
        if (active == Mode.NORTH) return 0;
        if (active == Mode.MANUAL) return rotation;
        double azimuth = active == Mode.HEADING
                ? headingDegrees : courseDegrees;
        // When the mode's azimuth is unusable, the fallback is tried.
        if (!validAzimuth(azimuth)) azimuth = fallbackDegrees;
        if (validAzimuth(azimuth)) {
            // The chart turns opposite to the azimuth. A heading of 90 gives -90, and 270
            // normalizes to 90.
            rotation = ChartBearing.normalize(-azimuth);
            restoreRotation = false;
            return rotation;
        }
        if (restoreRotation) {
            restoreRotation = false;
            return rotation;
        }
        // NaN means no rotation is known yet.
        return Double.NaN;
    }

    /**
     * Returns the bearing only when the speed is high enough and, if known,
     * its uncertainty is small enough; otherwise NaN.
     */
    static double reliableCourse(double speedMps, double bearingDegrees,
                                 double uncertaintyDegrees) {
        // Below 0.5 m/s no bearing is trusted at all.
        if (!Double.isFinite(speedMps) || speedMps < .5
                || !Double.isFinite(bearingDegrees)
                || bearingDegrees < 0 || bearingDegrees > 360) {
            return Double.NaN;
        }
        if (Double.isNaN(uncertaintyDegrees)) {
            // With no uncertainty reported, at least 2 m/s is required, and 360 is folded to 0.
            return speedMps >= 2 ? (bearingDegrees == 360 ? 0 : bearingDegrees) : Double.NaN;
        }
        // At 0.8 m/s an uncertainty of 12° exceeds the 10° limit and gives NaN. At 1.5 m/s the
        // same 12° is within the 25° limit, so the bearing passes.
        double limit = speedMps < 1 ? 10 : 25;
        if (!Double.isFinite(uncertaintyDegrees) || uncertaintyDegrees < 0
                || uncertaintyDegrees > limit) {
            return Double.NaN;
        }
        return bearingDegrees == 360 ? 0 : bearingDegrees;
    }

    private static boolean validAzimuth(double angle) {
        // Both signed (-180..180) and compass (0..360) angles are accepted.
        return Double.isFinite(angle) && angle >= -180 && angle <= 360;
    }

    private static double normalizedOr(double angle, double fallback) {
        return Double.isFinite(angle) ? ChartBearing.normalize(angle) : fallback;
    }
}
