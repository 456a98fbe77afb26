package ru.calveria.cartography;

import android.widget.FrameLayout;

/**
 * Runnable holding a MapActivity, two FrameLayouts, a ChartView and an inner Runnable for the
 * chart display step.
 */
public final /* synthetic */ class MapActivity$$ExternalSyntheticLambda48 implements Runnable {
    public final /* synthetic */ MapActivity f$0;
    public final /* synthetic */ FrameLayout f$1;
    public final /* synthetic */ ChartView f$2;
    public final /* synthetic */ FrameLayout f$3;
    public final /* synthetic */ Runnable f$4;

    public /* synthetic */ MapActivity$$ExternalSyntheticLambda48(MapActivity mapActivity, FrameLayout frameLayout, ChartView chartView, FrameLayout frameLayout2, Runnable runnable) {
        this.f$0 = mapActivity;
        this.f$1 = frameLayout;
        this.f$2 = chartView;
        this.f$3 = frameLayout2;
        this.f$4 = runnable;
    }

    @Override
    public final void run() {
        // The two FrameLayouts share a type, so swapping them here would still compile.
        this.f$0._lambda$showChart$51$ru_calveria_cartography_MapActivity(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
