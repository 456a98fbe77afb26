/*
 * Adapts ChartPart.fileFeature to a Consumer so that a chart reader can push features one at a
 * time. ChartPart.read makes one per call, and the counters and name set it holds are shared with
 * the other parts read for the same sheet.
 */
package ru.calveria.cartography;

import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Consumer that holds the read state of a ChartPart and hands each feature to it with that state.
 */
final class FeatureFiling implements Consumer<At5Vector.Feature> {
    private final MapActivity.ChartPart part;
    private final BooleanSupplier stop;
    private final boolean points;
    private final boolean maskGiven;
    private final Set<String> named;
    private final double[] bounds;
    /**
     * One-element arrays, so fileFeature can update the visit count and the point budget in place
     * and the next part sees the new values.
     */
    private final int[] visited;
    private final int[] remaining;
    private final MapActivity.ChartFrame frame;

    FeatureFiling(MapActivity.ChartPart part, BooleanSupplier stop, boolean points, boolean maskGiven, Set<String> named, double[] bounds, int[] visited, int[] remaining, MapActivity.ChartFrame frame) {
        this.part = part;
        this.stop = stop;
        this.points = points;
        this.maskGiven = maskGiven;
        this.named = named;
        this.bounds = bounds;
        this.visited = visited;
        this.remaining = remaining;
        this.frame = frame;
    }

    @Override
    public void accept(At5Vector.Feature feature) {
        part.fileFeature(stop, points, maskGiven, named, bounds, visited, remaining, frame, feature);
    }
}
