/*
 * Bounding-box helpers for catalog areas, with boxes as {minLon, minLat, maxLon, maxLat}. They
 * take a union extent, test intersection and containment, pick the area under a point, and find a
 * candidate covering a gap near a position.
 */
package ru.calveria.cartography;

import java.util.List;

final class AtlasCoverage {
    /** Combined extent of the areas that declare bounds. */
    static double[] extent(List<CatalogClient.Area> areas, double[] fallback) {
        // Stays null until the first bounded area; cloning keeps that area's bounds unchanged. If
        // no area has bounds, the fallback array itself is returned.
        double[] result = null;
        for (CatalogClient.Area area : areas) {
            if (area.bounds == null) continue;
            if (result == null) {
                result = area.bounds.clone();
            } else {
                result[0] = Math.min(result[0], area.bounds[0]);
                result[1] = Math.min(result[1], area.bounds[1]);
                result[2] = Math.max(result[2], area.bounds[2]);
                result[3] = Math.max(result[3], area.bounds[3]);
            }
        }
        return result != null ? result : fallback;
    }

    /**
     * Null on either side gives false. Strict comparisons mean boxes that only touch do not
     * intersect.
     */
    static boolean intersects(double[] a, double[] b) {
        return a != null && b != null
                && a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1];
    }

    /**
     * Edges are inclusive, unlike intersects.
     */
    static boolean contains(double[] bounds, double lon, double lat) {
        return bounds != null
                && bounds[0] <= lon && lon <= bounds[2]
                && bounds[1] <= lat && lat <= bounds[3];
    }

    /** Returns an area containing the point, preferring the given one. */
    static CatalogClient.Area at(List<CatalogClient.Area> areas,
            CatalogClient.Area preferred, double lon, double lat) {
        // Area does not override equals, so contains here tests identity within the list.
        if (preferred != null && areas.contains(preferred)
                && contains(preferred.bounds, lon, lat)) {
            return preferred;
        }
        for (CatalogClient.Area area : areas) {
            if (contains(area.bounds, lon, lat)) return area;
        }
        return null;
    }

    /** Returns a candidate covering a probe point around the position that no listed area covers. */
    static CatalogClient.Area missing(List<CatalogClient.Area> areas,
            List<CatalogClient.Area> candidates, double lon, double lat, double[] extent) {
        // Probes the position itself and the midpoints toward the extent's west, east, south and
        // north edges. For lon 10 and a west edge of 0, the second probe is at lon 5. extent needs
        // four entries.
        double[][] probes = {
                {lon, lat},
                {(extent[0] + lon) * 0.5, lat},
                {(extent[2] + lon) * 0.5, lat},
                {lon, (lat + extent[1]) * 0.5},
                {lon, (lat + extent[3]) * 0.5}
        };
        for (double[] probe : probes) {
            // Probes already covered are skipped. The answer follows probe order first, then
            // candidate order.
            if (at(areas, null, probe[0], probe[1]) != null) continue;
            for (CatalogClient.Area candidate : candidates) {
                if (contains(candidate.bounds, probe[0], probe[1])) return candidate;
            }
        }
        return null;
    }
}
