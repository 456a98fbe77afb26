/*
 * Guides the user back along a recorded track: the first usable fix in position() picks the
 * nearest vertex as target, and later fixes step the target toward the track start once they come
 * within reach. longitude() and latitude() read the target and need hasTarget() to be true first.
 */
package ru.calveria.cartography;

/** Follows a recorded track backwards, vertex by vertex, toward its start. */
final class TrackReturn {
    UserMarks.Track track;
    /**
     * Segment index into track.segments and an even index into its interleaved lon,lat array; the
     * segment is -1 until a target is chosen.
     */
    int segment = -1, vertex;
    private boolean finished, segmentEnd;

    TrackReturn(UserMarks.Track track) { this.track = track; }
    boolean finished() { return finished; }
    boolean endsAtGap() { return segmentEnd; }
    double longitude() { return track.segments.get(segment).xy[vertex]; }
    double latitude() { return track.segments.get(segment).xy[vertex + 1]; }
    boolean hasTarget() { return segment >= 0; }

    void position(double lon, double lat, double accuracy) {
        if (finished || accuracy > 45) return;
        double metersPerLon = 111_195 * Math.cos(Math.toRadians(lat));
        if (segment < 0) {
            /* Nearest vertex over all segments; a later candidate must be closer by more
             * than half a metre to replace one found earlier. */
            double best = Double.POSITIVE_INFINITY;
            for (int found = track.segments.size() - 1; found >= 0; found--) {
                double[] points = track.segments.get(found).xy;
                for (int vertexIndex = points.length - 2; vertexIndex >= 0; vertexIndex -= 2) {
                    double distance = Math.hypot((lon - points[vertexIndex]) * metersPerLon,
                            (lat - points[vertexIndex + 1]) * 111_195);
                    if (distance + .5 < best) { segment = found; vertex = vertexIndex; best = distance; }
                }
            }
        }
        // Reach radius: accuracy 10 gives 13, and accuracy 40 gives 52, which is clamped to 30.
        // The loop may pass several vertices in one fix.
        double target = Math.max(12, Math.min(30, accuracy * 1.3));
        while (Math.hypot((lon - longitude()) * metersPerLon, (lat - latitude()) * 111_195) <= target) {
            // Reaching vertex 0 ends the return. endsAtGap() reports it when that start belongs to
            // a later segment, because earlier segments are never visited.
            if (vertex <= 0) { finished = true; segmentEnd = segment > 0; break; }
            vertex -= 2;
        }
    }
}
