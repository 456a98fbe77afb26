package ru.calveria.cartography;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Runnable holding a MapActivity, an inner Runnable, a ChartView, three FrameLayout.LayoutParams
 * and two LinearLayouts, passed on unchanged when run.
 */
public final /* synthetic */ class MapActivity$$ExternalSyntheticLambda42 implements Runnable {
    public final /* synthetic */ MapActivity f$0;
    public final /* synthetic */ Runnable f$1;
    public final /* synthetic */ ChartView f$2;
    public final /* synthetic */ FrameLayout.LayoutParams f$3;
    public final /* synthetic */ LinearLayout f$4;
    public final /* synthetic */ FrameLayout.LayoutParams f$5;
    public final /* synthetic */ FrameLayout.LayoutParams f$6;
    public final /* synthetic */ LinearLayout f$7;

    public /* synthetic */ MapActivity$$ExternalSyntheticLambda42(MapActivity mapActivity, Runnable runnable, ChartView chartView, FrameLayout.LayoutParams layoutParams, LinearLayout linearLayout, FrameLayout.LayoutParams layoutParams2, FrameLayout.LayoutParams layoutParams3, LinearLayout linearLayout2) {
        this.f$0 = mapActivity;
        this.f$1 = runnable;
        this.f$2 = chartView;
        this.f$3 = layoutParams;
        this.f$4 = linearLayout;
        this.f$5 = layoutParams2;
        this.f$6 = layoutParams3;
        this.f$7 = linearLayout2;
    }

    @Override
    public final void run() {
        // Three LayoutParams and two LinearLayouts share types, so the argument order is the only
        // thing that keeps each value in its own parameter.
        this.f$0._lambda$showChart$73$ru_calveria_cartography_MapActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
