/*
 * Puts off adding the chart and its menu button to the root layout until the Runnable runs.
 * MapActivity.showChart builds it, and placeChart adds the chart first so that it lies under the
 * button.
 */
package ru.calveria.cartography;

import android.widget.FrameLayout;
import android.widget.ImageButton;

/**
 * Runnable that holds a MapActivity plus a FrameLayout, two FrameLayout.LayoutParams, a ChartView
 * and an ImageButton, and passes them on in field order when run.
 */
final class ChartPlacement implements Runnable {
    private final MapActivity activity;
    private final FrameLayout root;
    /**
     * Fills the whole root; placeChart adds the chart with it as the root's first child.
     */
    private final FrameLayout.LayoutParams chartParams;
    private final ChartView chart;
    private final ImageButton menu;
    private final FrameLayout.LayoutParams menuParams;

    ChartPlacement(MapActivity activity, FrameLayout root, FrameLayout.LayoutParams chartParams, ChartView chart, ImageButton menu, FrameLayout.LayoutParams menuParams) {
        this.activity = activity;
        this.root = root;
        this.chartParams = chartParams;
        this.chart = chart;
        this.menu = menu;
        this.menuParams = menuParams;
    }

    @Override
    public void run() {
        // The two LayoutParams share one type, so swapping them still compiles but mixes up the
        // layouts.
        activity.placeChart(root, chartParams, chart, menu, menuParams);
    }
}
