/*
 * Sorts AT5 vector features into display layers, turns depth-range polygons into sortable depth
 * bands, and maps depths to opaque ARGB colours for each palette. Layer.of and Band.of both read
 * fields of an At5Vector.Feature. amber blends between fixed depth stops. blue and night compute
 * linear ramps clamped to 0–20 m. reference and referenceCyan return stepped colours. No mutable
 * state is shared, so every method depends only on its arguments.
 */
package ru.calveria.cartography;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chart colour rules for the selectable appearance palettes and layer classification.
 */
final class ChartAppearance {
    /**
     * CUSTOM stands for a second palette choice, which usesAmber receives as its custom argument.
     */
    enum Palette {
        CHART,
        REFERENCE,
        REFERENCE_CYAN,
        AMBER,
        BLUE,
        NIGHT,
        CUSTOM
    }

    enum Layer {
        SHORES("Берега, суша и вода", true),
        TOPOGRAPHY("Топографические линии", true),
        DEPTH_RANGES("Заливка глубин", true),
        TRANSPORT("Дороги и транспорт", true),
        OBJECTS("Объекты и названия", true),
        RELIEF("Рельеф дна", false),
        GENESIS("Затенение Genesis", false),
        CONTOURS("Изобаты", true),
        SOUNDINGS("Цифры глубин", true);

        final String label;
        final boolean shownByDefault;

        Layer(String label, boolean shownByDefault) {
            this.label = label;
            this.shownByDefault = shownByDefault;
        }

        /**
         * The first matching test wins, so the order is significant. A feature in "Depth Contours"
         * that also has depthM set is CONTOURS, not SOUNDINGS. A feature with minDepthM set is
         * DEPTH_RANGES even outside the "Depth Ranges" category.
         */
        static Layer of(At5Vector.Feature feature) {
            if ("Depth Contours".equals(feature.layer)) return CONTOURS;
            if (feature.kind == 1 && ("Depth Sounding".equals(feature.layer) || feature.depthM != null)) return SOUNDINGS;
            if ("Depth Ranges".equals(feature.category) || feature.minDepthM != null) return DEPTH_RANGES;
            if ("Shaded Bottom Relief".equals(feature.layer) || "3D Relief".equals(feature.category)) return RELIEF;
            if ("Genesis Layer".equals(feature.category)) return GENESIS;
            if ("Land Topography".equals(feature.layer) || "Waterbody Topography".equals(feature.layer)) return SHORES;
            if ("Transport".equals(feature.layer) || "Transport".equals(feature.category)) return TRANSPORT;
            if ("Elevation Contours".equals(feature.layer)
                    || feature.elevationM != null
                    || "Topographic / Satellite".equals(feature.category)) {
                return TOPOGRAPHY;
            }
            return OBJECTS;
        }
    }

    static final class Band implements Comparable<Band> {
        /**
         * Matches labels such as "2 m - 5 m" or "10,5 m –", where a missing second value marks an
         * open-ended band. Dash, en dash and decimal comma are accepted.
         */
        private static final Pattern PUBLISHED = Pattern.compile(
                "^\\s*(\\d+(?:[.,]\\d+)?)\\s*m\\s*[-–]\\s*(?:(\\d+(?:[.,]\\d+)?)\\s*m)?\\s*$",
                Pattern.CASE_INSENSITIVE);

        final double minimum;
        /**
         * A null value means the band has no lower limit on depth.
         */
        final Double maximum;

        private Band(double minimum, Double maximum) {
            this.minimum = minimum;
            this.maximum = maximum;
        }

        /**
         * Returns null for any feature whose kind is not 3, and when the minimum is missing or not
         * finite. It also returns null when a maximum is present but not greater than the minimum.
         * A matching layer label overrides minDepthM and maxDepthM. For example, "20 m -" yields
         * minimum 20 and maximum null.
         */
        static Band of(At5Vector.Feature feature) {
            if (feature.kind != 3) return null;
            Double min = feature.minDepthM;
            Double max = feature.maxDepthM;
            if ("Depth Ranges".equals(feature.category) || min != null) {
                Matcher match = PUBLISHED.matcher(feature.layer == null ? "" : feature.layer);
                if (match.matches()) {
                    min = depth(match.group(1));
                    max = match.group(2) == null ? null : depth(match.group(2));
                }
            }
            if (min == null || !Double.isFinite(min)
                    || (max != null && (!Double.isFinite(max) || max <= min))) {
                return null;
            }
            return new Band(min, max);
        }

        private static double depth(String value) {
            // Double.parseDouble rejects a decimal comma, so the comma is swapped first. The
            // pattern guarantees the text is digits with one separator.
            return Double.parseDouble(value.replace(',', '.'));
        }

        String id() {
            // Built from Double.toString, so min 2 and max 5 give "depth-band-2.0_5.0", and an
            // open band from 20 gives "depth-band-20.0_null".
            return "depth-band-" + minimum + "_" + maximum;
        }

        @Override
        public int compareTo(Band other) {
            int order = Double.compare(minimum, other.minimum);
            // A null maximum counts as +infinity, so an open band sorts after closed bands that
            // share its minimum.
            double currentMaximum = maximum == null ? Double.POSITIVE_INFINITY : maximum;
            double otherMaximum = other.maximum == null ? Double.POSITIVE_INFINITY : other.maximum;
            return order == 0 ? Double.compare(currentMaximum, otherMaximum) : order;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Band
                    && Double.compare(minimum, ((Band) other).minimum) == 0
                    && Objects.equals(maximum, ((Band) other).maximum);
        }

        @Override
        public int hashCode() {
            return Objects.hash(minimum, maximum);
        }
    }

    /**
     * The amber contour, sounding and halo colours are packed ARGB ints used as given.
     */
    static final int AMBER_CONTOUR = 2017484400;
    static final int AMBER_SOUNDING = -15259605;
    static final int AMBER_HALO = -1191184674;

    /**
     * This array and AMBER_COLORS are parallel and must have equal length, with metres strictly
     * ascending so that no interpolation step divides by zero.
     */
    private static final int[] AMBER_METRES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 15, 20, 30, 40};
    private static final int[] AMBER_COLORS = {
            -770285, -564967, -555480, -612797,
            -606880, -667010, -728154, -1775185,
            -4856625, -5777194, -7092020, -8607052,
            -9857370, -11239532, -12162173, -12887697
    };

    private ChartAppearance() {
    }

    static boolean usesAmber(Palette global, Palette custom) {
        // && binds tighter than ||, so the result is true for the global AMBER palette or for
        // CUSTOM with AMBER as its custom choice.
        return global == Palette.AMBER || global == Palette.CUSTOM && custom == Palette.AMBER;
    }

    static boolean polygonAboveImagery(Layer layer, boolean depthRangesOnTop,
                                       boolean shadedBottomRelief) {
        // Relief and Genesis always go above imagery. Depth ranges go above it only when shaded
        // bottom relief and depthRangesOnTop are both set.
        return layer == Layer.RELIEF || layer == Layer.GENESIS
                || shadedBottomRelief && layer == Layer.DEPTH_RANGES && depthRangesOnTop;
    }

    static int amber(double metres) {
        if (metres <= AMBER_METRES[0]) {
            return AMBER_COLORS[0];
        }
        // Depths past the last stop (40 m) fall through the loop to the last colour.
        for (int index = 1; index < AMBER_METRES.length; index++) {
            if (metres <= AMBER_METRES[index]) {
                // At 11 m the stops 10 and 12 give fraction 0.5, so each channel lands midway
                // between the two colours. Exactly on a stop, the fraction is 1 and the upper
                // colour is returned.
                double fraction = (metres - AMBER_METRES[index - 1])
                        / (AMBER_METRES[index] - AMBER_METRES[index - 1]);
                int lowerColor = AMBER_COLORS[index - 1];
                int upperColor = AMBER_COLORS[index];
                return rgb(interpolateChannel(lowerColor, upperColor, 16, fraction),
                        interpolateChannel(lowerColor, upperColor, 8, fraction),
                        interpolateChannel(lowerColor, upperColor, 0, fraction));
            }
        }
        return AMBER_COLORS[AMBER_COLORS.length - 1];
    }

    private static int interpolateChannel(int lower, int upper, int shift, double fraction) {
        // The unsigned shift and mask pick one 8-bit channel, dropping alpha and the sign bits of
        // the negative colour ints.
        int lowerChannel = (lower >>> shift) & 0xFF;
        int upperChannel = (upper >>> shift) & 0xFF;
        return (int) Math.round(lowerChannel + (upperChannel - lowerChannel) * fraction);
    }

    static int blue(double metres) {
        // Clamping keeps every channel within 0–255. Depth 0 gives (186, 227, 242) and 20 m or
        // deeper gives (86, 167, 210). The int casts truncate each step.
        double depth = Math.max(0, Math.min(20, metres));
        return rgb(
                186 - (int) (depth * 5),
                227 - (int) (depth * 3),
                242 - (int) (depth * 1.6)
        );
    }

    static int night(double depthM) {
        // Same clamp as blue, with 10 m giving (32, 66, 90) and 20 m giving (17, 43, 68).
        double d = Math.max(0, Math.min(20, depthM));
        return rgb(47 - (int) (d * 1.5), 89 - (int) (d * 2.3), 112 - (int) (d * 2.2));
    }

    static int reference(double depth) {
        // Each band includes its lower bound and excludes its upper one. A NaN depth fails every
        // comparison and gets the final colour.
        if (depth < 2) return -61150;
        if (depth < 4) return -26351;
        if (depth < 6) return -3355597;
        if (depth < 8) return -14505370;
        if (depth < 10) return -8926055;
        return -4465204;
    }

    static int referenceCyan(double depth) {
        // Thresholds match reference, with NaN also falling through to the final colour.
        if (depth < 2) return -21846;
        if (depth < 4) return -12277163;
        if (depth < 6) return -13382520;
        if (depth < 8) return -15606341;
        if (depth < 10) return -15601938;
        return -16711681;
    }

    private static int rgb(int red, int green, int blue) {
        // Alpha is forced to fully opaque. Channels must already lie in 0–255, because no masking
        // is applied here.
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }
}
