/*
 * Keeps a measuring polyline whose vertices each store the great-circle length from the first
 * vertex, so metres reads the total off the last vertex and undo needs no recomputation.
 */
package ru.calveria.cartography;

import java.util.ArrayList;

/** Interactive ruler with cumulative metres. */
final class MapRuler {
    /**
     * Mean Earth radius, shared with RangeRings.
     */
    static final double EARTH_RADIUS_METRES = 6371008.8;

    static final class Vertex {
        final double lon;
        final double lat;
        final double totalMetres;

        Vertex(double lon, double lat, double totalMetres) {
            this.lon = lon;
            this.lat = lat;
            this.totalMetres = totalMetres;
        }
    }

    private final ArrayList<Vertex> vertices = new ArrayList<>();

    int count() { return vertices.size(); }
    Vertex at(int index) { return vertices.get(index); }
    double metres() { return vertices.isEmpty() ? 0 : at(count() - 1).totalMetres; }

    boolean add(double lon, double lat) {
        // Invalid coordinates and a repeat of the last vertex are refused with false.
        if (!Double.isFinite(lon) || !Double.isFinite(lat)
                || Math.abs(lon) > 180 || Math.abs(lat) > 90) return false;
        double total = 0;
        if (!vertices.isEmpty()) {
            Vertex previous = at(count() - 1);
            if (previous.lon == lon && previous.lat == lat) return false;
            total = previous.totalMetres + distanceMetres(previous.lon, previous.lat, lon, lat);
        }
        vertices.add(new Vertex(lon, lat, total));
        return true;
    }

    void undo() { if (!vertices.isEmpty()) vertices.remove(count() - 1); }
    void clear() { vertices.clear(); }

    private static double distanceMetres(double lon1, double lat1, double lon2, double lat2) {
        double sinLat = Math.sin(Math.toRadians(lat2 - lat1) / 2);
        // IEEEremainder wraps the longitude gap into ±180, so 179 to -179 counts as 2 degrees, not
        // 358.
        double sinLon = Math.sin(Math.toRadians(Math.IEEEremainder(lon2 - lon1, 360)) / 2);
        double h = sinLat * sinLat + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * sinLon * sinLon;
        // Rounding can push h just outside 0..1, which would make a square root NaN.
        double clamped = Math.max(0, Math.min(1, h));
        return 2 * EARTH_RADIUS_METRES * Math.atan2(Math.sqrt(clamped), Math.sqrt(1 - clamped));
    }
}
