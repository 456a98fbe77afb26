/*
 * Defers one call to MapActivity.overlayTools until run() is invoked, capturing the root and
 * overlay frames, the chart and the columns Runnable. The columns Runnable is passed on without
 * being run here, so overlayTools decides when it runs.
 */
package ru.calveria.cartography;

import android.widget.FrameLayout;

/**
 * Runnable holding a MapActivity, two FrameLayouts, a ChartView and an inner Runnable for the
 * chart display step.
 */
final class ToolsOverlay implements Runnable {
    private final MapActivity activity;
    private final FrameLayout root;
    private final ChartView chart;
    private final FrameLayout overlay;
    private final Runnable columns;

    ToolsOverlay(MapActivity activity, FrameLayout root, ChartView chart, FrameLayout overlay, Runnable columns) {
        this.activity = activity;
        this.root = root;
        this.chart = chart;
        this.overlay = overlay;
        this.columns = columns;
    }

    @Override
    public void run() {
        // The two FrameLayouts share a type, so swapping them here would still compile.
        activity.overlayTools(root, chart, overlay, columns);
    }
}
