package ru.calveria.cartography;

import android.widget.FrameLayout;
import android.widget.ImageButton;

/**
 * Runnable that holds a MapActivity plus a FrameLayout, two FrameLayout.LayoutParams, a ChartView
 * and an ImageButton, and passes them on in field order when run.
 */
public final /* synthetic */ class MapActivity$$ExternalSyntheticLambda40 implements Runnable {
    public final /* synthetic */ MapActivity f$0;
    public final /* synthetic */ FrameLayout f$1;
    public final /* synthetic */ FrameLayout.LayoutParams f$2;
    public final /* synthetic */ ChartView f$3;
    public final /* synthetic */ ImageButton f$4;
    public final /* synthetic */ FrameLayout.LayoutParams f$5;

    public /* synthetic */ MapActivity$$ExternalSyntheticLambda40(MapActivity mapActivity, FrameLayout frameLayout, FrameLayout.LayoutParams layoutParams, ChartView chartView, ImageButton imageButton, FrameLayout.LayoutParams layoutParams2) {
        this.f$0 = mapActivity;
        this.f$1 = frameLayout;
        this.f$2 = layoutParams;
        this.f$3 = chartView;
        this.f$4 = imageButton;
        this.f$5 = layoutParams2;
    }

    @Override
    public final void run() {
        // The two LayoutParams share one type, so swapping them still compiles but mixes up the
        // layouts.
        this.f$0._lambda$showChart$49$ru_calveria_cartography_MapActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
