package ru.calveria.cartography;

import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runnable holding everything the area-loading step needs: a BooleanSupplier, the chart session,
 * coordinates, a list, two areas, three flags, an int and a label.
 */
public final /* synthetic */ class MapActivity$$ExternalSyntheticLambda79 implements Runnable {
    public final /* synthetic */ MapActivity f$0;
    public final /* synthetic */ BooleanSupplier f$1;
    public final /* synthetic */ MapActivity.ChartSession f$2;
    public final /* synthetic */ double[] f$3;
    public final /* synthetic */ List f$4;
    public final /* synthetic */ CatalogClient.Area f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ boolean f$7;
    public final /* synthetic */ boolean f$8;
    public final /* synthetic */ int f$9;
    public final /* synthetic */ TextView f$10;
    public final /* synthetic */ CatalogClient.Area f$11;

    public /* synthetic */ MapActivity$$ExternalSyntheticLambda79(MapActivity mapActivity, BooleanSupplier booleanSupplier, MapActivity.ChartSession chartSession, double[] dArr, List list, CatalogClient.Area area, boolean z, boolean z2, boolean z3, int i, TextView textView, CatalogClient.Area area2) {
        this.f$0 = mapActivity;
        this.f$1 = booleanSupplier;
        this.f$2 = chartSession;
        this.f$3 = dArr;
        this.f$4 = list;
        this.f$5 = area;
        this.f$6 = z;
        this.f$7 = z2;
        this.f$8 = z3;
        this.f$9 = i;
        this.f$10 = textView;
        this.f$11 = area2;
    }

    @Override
    public final void run() {
        // The two CatalogClient.Area values and the three booleans each share a type, so
        // reordering them still compiles but silently changes which value lands in which
        // parameter.
        this.f$0._lambda$loadArea$91$ru_calveria_cartography_MapActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11);
    }
}
