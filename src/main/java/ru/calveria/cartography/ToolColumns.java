/*
 * Defers one call to MapActivity.fillToolColumns until run() is invoked, with every argument
 * captured at construction. The instance can be handed to anything that takes a Runnable, such as
 * a view post or a layout callback.
 */
package ru.calveria.cartography;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Runnable holding a MapActivity, an inner Runnable, a ChartView, three FrameLayout.LayoutParams
 * and two LinearLayouts, passed on unchanged when run.
 */
final class ToolColumns implements Runnable {
    private final MapActivity activity;
    private final Runnable place;
    private final ChartView chart;
    private final FrameLayout.LayoutParams rightParams;
    private final LinearLayout right;
    private final FrameLayout.LayoutParams leftParams;
    private final FrameLayout.LayoutParams labelParams;
    private final LinearLayout left;

    /**
     * The constructor only stores the references it is given. Nothing is read from or applied to
     * the views until run() executes, so any view changes made between construction and run() are
     * what fillToolColumns sees.
     */
    ToolColumns(MapActivity activity, Runnable place, ChartView chart, FrameLayout.LayoutParams rightParams, LinearLayout right, FrameLayout.LayoutParams leftParams, FrameLayout.LayoutParams labelParams, LinearLayout left) {
        this.activity = activity;
        this.place = place;
        this.chart = chart;
        this.rightParams = rightParams;
        this.right = right;
        this.leftParams = leftParams;
        this.labelParams = labelParams;
        this.left = left;
    }

    @Override
    public void run() {
        // Three LayoutParams and two LinearLayouts share types, so the argument order is the only
        // thing that keeps each value in its own parameter.
        activity.fillToolColumns(place, chart, rightParams, right, leftParams, labelParams, left);
    }
}
