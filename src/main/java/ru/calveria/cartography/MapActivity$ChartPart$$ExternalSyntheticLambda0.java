package ru.calveria.cartography;

import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Consumer that holds the read state of a ChartPart and hands each feature to it with that state.
 */
public final /* synthetic */ class MapActivity$ChartPart$$ExternalSyntheticLambda0 implements Consumer {
    public final /* synthetic */ MapActivity.ChartPart f$0;
    public final /* synthetic */ BooleanSupplier f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ Set f$4;
    public final /* synthetic */ double[] f$5;
    public final /* synthetic */ int[] f$6;
    public final /* synthetic */ int[] f$7;
    public final /* synthetic */ MapActivity.ChartFrame f$8;

    public /* synthetic */ MapActivity$ChartPart$$ExternalSyntheticLambda0(MapActivity.ChartPart chartPart, BooleanSupplier booleanSupplier, boolean z, boolean z2, Set set, double[] dArr, int[] iArr, int[] iArr2, MapActivity.ChartFrame chartFrame) {
        this.f$0 = chartPart;
        this.f$1 = booleanSupplier;
        this.f$2 = z;
        this.f$3 = z2;
        this.f$4 = set;
        this.f$5 = dArr;
        this.f$6 = iArr;
        this.f$7 = iArr2;
        this.f$8 = chartFrame;
    }

    @Override
    public final void accept(Object obj) {
        // accept takes any Object, but anything that is not an At5Vector.Feature throws
        // ClassCastException here.
        this.f$0._lambda$read$0$ru_calveria_cartography_MapActivity$ChartPart(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, (At5Vector.Feature) obj);
    }
}
