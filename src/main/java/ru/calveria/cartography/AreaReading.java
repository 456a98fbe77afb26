/*
 * Carries one area read from the main thread to the area worker. MapActivity.loadArea builds it
 * from values taken while still on the main thread, and run hands them unchanged to readArea on
 * areaWorker, so none of these inputs is worked out again on the worker.
 */
package ru.calveria.cartography;

import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runnable holding everything the area-loading step needs: a BooleanSupplier, the chart session,
 * coordinates, a list, two areas, three flags, an int and a label.
 */
final class AreaReading implements Runnable {
    private final MapActivity activity;
    /**
     * Becomes true once the chart's camera has moved since the read was asked for. readArea passes
     * it into the read as the stop check and tests it again before applying or reporting anything.
     */
    private final BooleanSupplier stale;
    private final MapActivity.ChartSession session;
    private final double[] bounds;
    private final List<CatalogClient.Area> installed;
    private final CatalogClient.Area preferred;
    private final boolean points;
    private final boolean sectioned;
    private final boolean hintWanted;
    private final int budget;
    private final TextView label;
    /**
     * The catalog area the hint should name, or null when none is needed; readArea turns null into
     * an empty text, which hides the label.
     */
    private final CatalogClient.Area missing;

    AreaReading(MapActivity activity, BooleanSupplier stale, MapActivity.ChartSession session, double[] bounds, List<CatalogClient.Area> installed, CatalogClient.Area preferred, boolean points, boolean sectioned, boolean hintWanted, int budget, TextView label, CatalogClient.Area missing) {
        this.activity = activity;
        this.stale = stale;
        this.session = session;
        this.bounds = bounds;
        this.installed = installed;
        this.preferred = preferred;
        this.points = points;
        this.sectioned = sectioned;
        this.hintWanted = hintWanted;
        this.budget = budget;
        this.label = label;
        this.missing = missing;
    }

    @Override
    public void run() {
        // The two CatalogClient.Area values and the three booleans each share a type, so
        // reordering them still compiles but silently changes which value lands in which
        // parameter.
        activity.readArea(stale, session, bounds, installed, preferred, points, sectioned, hintWanted, budget, label, missing);
    }
}
