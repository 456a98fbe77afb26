/*
 * Draws a depth chart onto an Android Canvas: a background colour, optional raster tiles and a
 * vector base, then water features clipped to a water mask. Hydrography is drawn in one of two
 * ways. With sections, a child renderer draws each one inside its rectangle, and that rectangle is
 * then cut out of the clip. Without sections, the steps are water fills, textures, an optional
 * low-resolution depth surface, lines, points, contour labels and deferred soundings. One Paint,
 * Path and RectF are reused by every step, so each step resets what it changes, and the obsolete
 * supplier is polled in loops to abort with CancellationException.
 */
package ru.calveria.cartography;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Holds mutable per-frame state (paint, path, label lists, occupancy grid), so one instance draws
 * one frame at a time.
 */
final class FlatMapRenderer {
    private final int width;
    private final int height;

    /**
     * Background for every palette except NIGHT, which gets its own darker colour in draw.
     */
    static final int NEUTRAL_GROUND = 0xffe6e9e8;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF tileRect = new RectF();
    /**
     * Longitude shown at the horizontal centre of the view; x() measures every offset from it.
     */
    private final double longitude;
    /**
     * Projected northing shown at the vertical centre, in the same units projectedY compares
     * against.
     */
    private final double northing;
    /**
     * Degrees spanned by the full view width; width / widthDegrees is the pixel scale for both
     * axes.
     */
    private final double widthDegrees;
    private final float density;
    private final float screenRotation;
    private final boolean showDepthText;
    private final ChartAppearance.Palette palette;
    private final ChartAppearance.Palette customBase;
    private final int opacity;
    private final boolean satelliteFrame;
    private final EnumSet<ChartAppearance.Layer> visible;
    private final Map<ChartAppearance.Layer, List<At5Vector.Feature>> features;
    private final Map<At5Vector.Feature, ChartAppearance.Band> frameBands;
    private final Map<ChartAppearance.Band, Integer> customColors;
    /**
     * Dash of 1.5 dp on and 2.75 dp off, built once for the fractional-depth contours in amber
     * styles.
     */
    private final DashPathEffect minorContourDash;
    private final List<ContourLabel> contourLabels = new ArrayList<>();
    private final List<At5Vector.Feature> deferredDepthPoints = new ArrayList<>();
    /**
     * Label occupancy grid rebuilt per frame in drawWater; while labelColumns is zero, the
     * collision checks in drawPath and drawPoint are skipped.
     */
    private boolean[] labelCells = new boolean[0];
    private int labelColumns;
    private final List<ChartView.TileImage> images;
    private final ChartView.TileImage waterTexture;
    private final ChartView.TileImage waterBase;
    private final int waterTextureOpacity;
    private final ChartView.VectorBase vectorBase;
    private final BooleanSupplier obsolete;
    /**
     * Built lazily from features in drawHydrography when withWaterData did not supply one, then
     * kept for drawDepthSurface.
     */
    private ChartWaterMask waterMask;
    private ChartView.TileImage surveyOverview;
    /**
     * When non-empty, drawHydrography hands drawing to child renderers per section and ignores
     * this renderer's own features.
     */
    private List<Section> sections = Collections.emptyList();
    private List<ChartView.TileImage> textureTiles = Collections.emptyList();

    FlatMapRenderer(int width, int height, double longitude, double northing,
                    double widthDegrees, float density, float screenRotation,
                    boolean showDepthText, ChartAppearance.Palette palette,
                    ChartAppearance.Palette customBase,
                    int opacity, boolean satelliteFrame,
                    EnumSet<ChartAppearance.Layer> visible,
                    Map<ChartAppearance.Layer, List<At5Vector.Feature>> features,
                    Map<At5Vector.Feature, ChartAppearance.Band> frameBands,
                    Map<ChartAppearance.Band, Integer> customColors,
                    List<ChartView.TileImage> images,
                    ChartView.VectorBase vectorBase,
                    ChartView.TileImage waterTexture, int waterTextureOpacity,
                    ChartView.TileImage waterBase, BooleanSupplier obsolete) {
        this.width = width;
        this.height = height;
        this.longitude = longitude;
        this.northing = northing;
        this.widthDegrees = widthDegrees;
        this.density = density;
        this.screenRotation = screenRotation;
        this.showDepthText = showDepthText;
        this.palette = palette;
        this.customBase = customBase;
        this.opacity = opacity;
        this.satelliteFrame = satelliteFrame;
        this.visible = visible;
        this.features = features;
        this.frameBands = frameBands;
        this.customColors = customColors;
        this.images = images;
        this.waterTexture = waterTexture;
        this.waterBase = waterBase;
        this.waterTextureOpacity = waterTextureOpacity;
        this.vectorBase = vectorBase;
        this.obsolete = obsolete;
        // Dash lengths scale with density so the pattern keeps the same on-screen size across
        // screens.
        minorContourDash = new DashPathEffect(
                new float[]{1.5f * density, 2.75f * density}, 0f);
    }

    /**
     * Chainable setter; a null mask is later derived from features by drawHydrography.
     */
    FlatMapRenderer withWaterData(ChartWaterMask mask,
                                  List<ChartView.TileImage> textures) {
        waterMask = mask;
        textureTiles = textures;
        return this;
    }

    /**
     * Layers bottom to top: background, satellite tiles at full opacity (only in satellite mode),
     * vector base, then hydrography.
     */
    void draw(Canvas canvas) {
        canvas.drawColor(palette == ChartAppearance.Palette.NIGHT
                ? 0xff27373d : NEUTRAL_GROUND);
        if (satelliteFrame)
            for (ChartView.TileImage image : images)
                drawImage(canvas, image, 100);
        if (vectorBase != null)
            vectorBase.draw(canvas, this::x, this::y, density,
                    ChartView.toMercator(widthDegrees) / width,
                    palette == ChartAppearance.Palette.NIGHT);
        drawHydrography(canvas);
    }

    void drawHydrography(Canvas canvas) {
        if (!sections.isEmpty()) {
            // Each section is drawn inside its bounds, then cut out so later sections don't overdraw it.
            int clearSaved = canvas.save();
            try {
                for (Section section : sections) {
                    if (obsolete.getAsBoolean())
                        throw new CancellationException();
                    // RectF takes left, top, right, bottom, so bounds[0] and bounds[2] give the
                    // horizontal edges, bounds[3] the top and bounds[1] the bottom.
                    RectF sectionBounds = new RectF(x(section.bounds[0]),
                            y(section.bounds[3]), x(section.bounds[2]),
                            y(section.bounds[1]));
                    int saved = canvas.save();
                    try {
                        // clipRect returns false when nothing of the section is left visible,
                        // either off screen or already covered by earlier sections, so the child
                        // is skipped.
                        if (canvas.clipRect(sectionBounds)) {
                            // The child keeps the view geometry and style but takes the section's
                            // layers, bands, texture and base; its own sections list stays empty,
                            // so it draws directly.
                            FlatMapRenderer renderer = new FlatMapRenderer(width, height, longitude,
                                    northing, widthDegrees, density, screenRotation,
                                    showDepthText, palette, customBase, opacity,
                                    satelliteFrame, visible, section.features.layers,
                                    section.features.bands, customColors, images,
                                    vectorBase, section.texture, waterTextureOpacity,
                                    section.base, obsolete)
                                    .withWaterData(section.features.waterMask,
                                            section.features.textureTiles);
                            // No setter exists for the overview, so the field is assigned directly
                            // before drawing.
                            renderer.surveyOverview = section.features.surveyOverview;
                            renderer.drawHydrography(canvas);
                        }
                    } finally {
                        // Drops only this section's clipRect; the outer exclusions stay in place
                        // for the next section.
                        canvas.restoreToCount(saved);
                    }
                    // Removes this section's area for all later sections; once the clip is empty
                    // no later section can show, so the loop stops.
                    if (!canvas.clipOutRect(sectionBounds))
                        break;
                }
            } finally {
                canvas.restoreToCount(clearSaved);
            }
            // Top-level features are never drawn when sections are present.
            return;
        }
        if (waterMask == null)
            waterMask = ChartWaterMask.fromChart(features);
        int saved = canvas.save();
        try {
            // Everything in drawWater is clipped to the water mask, and it runs only when clip
            // reports a drawable area.
            if (waterMask.clip(canvas, this::x, this::y, obsolete))
                drawWater(canvas);
        } finally {
            canvas.restoreToCount(saved);
        }
    }

    /**
     * Chainable setter; a non-empty list switches drawHydrography to section mode.
     */
    FlatMapRenderer withSections(List<Section> value) {
        sections = value;
        return this;
    }

    private void drawWater(Canvas canvas) {
        // Labels, deferred points and the grid are per frame, so leftovers from a previous draw
        // are cleared first.
        contourLabels.clear();
        deferredDepthPoints.clear();
        labelColumns = 0;
        if (amberStyle()) {
            // Grid cells are 20 by 15 dp. At width 1080, height 1920 and density 3 that gives 18
            // columns and 43 rows, 774 cells; the array is reused and cleared when that count is
            // unchanged.
            labelColumns = (int) Math.ceil(width / (20f * density));
            int rows = (int) Math.ceil(height / (15f * density));
            int cells = labelColumns * rows;
            if (labelCells.length != cells)
                labelCells = new boolean[cells];
            else
                Arrays.fill(labelCells, false);
        }
        int shore = palette == ChartAppearance.Palette.NIGHT
                ? 0xff31494f : 0xffdce6e1;
        boolean visibleShores = visible.contains(ChartAppearance.Layer.SHORES);
        if (visibleShores)
            canvas.drawColor(shore);
        // Outside satellite mode the tiles are drawn here, inside the water clip and at the
        // configured opacity, instead of under everything in draw.
        if (!satelliteFrame)
            for (ChartView.TileImage image : images)
                drawImage(canvas, image, opacity);
        if (showWaterBase()) {
            // Without a texture, SRC_IN keeps only the base image's alpha shape and paints it in
            // the shore colour.
            if (waterTexture == null)
                paint.setColorFilter(new PorterDuffColorFilter(
                        shore, PorterDuff.Mode.SRC_IN));
            drawImage(canvas, waterBase, 100);
            // Removes the tint so later drawImage calls are not coloured.
            paint.setColorFilter(null);
        }
        // The raster depth surface replaces measured band fills only for amber, non-custom styles
        // with depth ranges shown and some depth data present. features must hold a list for
        // SOUNDINGS and CONTOURS, as Features always does.
        boolean depthCoverage = amberStyle()
                && palette != ChartAppearance.Palette.CUSTOM
                && visible.contains(ChartAppearance.Layer.DEPTH_RANGES)
                && (!frameBands.isEmpty() || !features.get(ChartAppearance.Layer.SOUNDINGS).isEmpty()
                || !features.get(ChartAppearance.Layer.CONTOURS).isEmpty());
        // Kind 3 features are filled areas; with depth coverage the measured bands are left for
        // drawDepthSurface.
        drawKind(canvas, 3, depthCoverage);
        int textureOpacity = waterTextureOpacity;
        if (depthCoverage)
            textureOpacity = Math.min(textureOpacity, 18);
        for (ChartView.TileImage image : textureTiles)
            drawImage(canvas, image, textureOpacity);
        if (waterTexture != null)
            drawImage(canvas, waterTexture, textureOpacity);
        if (surveyOverview != null
                && visible.contains(ChartAppearance.Layer.DEPTH_RANGES))
            drawImage(canvas, surveyOverview, 100);
        // The surface goes above textures and the survey overview but under lines and points.
        if (depthCoverage)
            drawDepthSurface(canvas);
        // Lines (kind 2) go before points (kind 1) so points and their text sit on top.
        drawKind(canvas, 2, false);
        drawKind(canvas, 1, false);
        // Contour labels are collected while kind 2 contours are drawn, so they can only be placed
        // after those passes.
        drawContourLabels(canvas);
        // Amber depth points come last, so contour labels claim grid cells before any sounding
        // does.
        for (At5Vector.Feature feature : deferredDepthPoints)
            drawPoint(canvas, feature, true);
    }

    private boolean amberStyle() {
        return ChartAppearance.usesAmber(palette, customBase);
    }

    private boolean showWaterBase() {
        // The base shows when a texture exists, or when depth ranges are visible even without one.
        return waterBase != null && (waterTexture != null
                || visible.contains(ChartAppearance.Layer.DEPTH_RANGES));
    }

    private void drawImage(Canvas canvas, ChartView.TileImage image,
                           int imageOpacity) {
        // The shared paint's alpha is saved and restored so other drawing keeps its opacity.
        int previous = paint.getAlpha();
        // Percent to 0–255 alpha: 50 becomes round(127.5) = 128, 100 becomes 255.
        paint.setAlpha(Math.round(imageOpacity * 2.55f));
        paint.setFilterBitmap(true);
        // Tile edges are stored in Mercator units, so they go through fromMercator before the view
        // projection.
        tileRect.set(x(ChartView.fromMercator(image.west)),
                projectedY(ChartView.fromMercator(image.north)),
                x(ChartView.fromMercator(image.east)),
                projectedY(ChartView.fromMercator(image.south)));
        canvas.drawBitmap(image.bitmap, null, tileRect, paint);
        paint.setFilterBitmap(false);
        paint.setAlpha(previous);
    }

    /**
     * Decides which features belong to the water pass; a layer not listed here is never drawn by
     * drawKind.
     */
    static boolean aquatic(ChartAppearance.Layer layer,
                           At5Vector.Feature feature) {
        switch (layer) {
            case DEPTH_RANGES:
                // Depth ranges whose layer name ends in "Background" are excluded; a null layer
                // name counts as water.
                return feature.layer == null
                        || !feature.layer.endsWith("Background");
            case SOUNDINGS:
            case CONTOURS:
            case GENESIS:
            case RELIEF:
                return true;
            case OBJECTS:
                // && binds tighter than ||, so this is any Waterbody category, or a POI whose
                // layer is Waterbody.
                return "Waterbody".equals(feature.category)
                        || "POI".equals(feature.category)
                        && "Waterbody".equals(feature.layer);
            default:
                return false;
        }
    }

    /**
     * Rasterises depth data into an offscreen bitmap at reduced resolution with a margin, reads
     * three encoded rasters, lets DepthSurface.colorize combine them, and scales the result back
     * over the view.
     */
    private void drawDepthSurface(Canvas canvas) {
        // The Mercator span is scaled by the cosine of the centre latitude before dividing by
        // width.
        double heightMercator = ChartView.toMercator(widthDegrees)
                * Math.cos(Math.toRadians(ChartView.inverse(northing)));
        double mercatorPerPixel = heightMercator / width;
        // Mercator units per surface pixel: at least 2, and at least the screen scale times the
        // larger side over 600. With 1200x2400 px and 1.5 per pixel that is 1.5 × 4 = 6, giving
        // sampling 0.25.
        double scanned = Math.max(2.0, mercatorPerPixel
                * Math.max(1.0, Math.max(width, height) / 600.0));
        float quantum = (float) scanned;
        float sampling = (float) (mercatorPerPixel / scanned);
        // The margin is at least 12 surface pixels, or the sampled radius plus 2, so colorize sees
        // data beyond the view edges.
        int halo = Math.max(12, (int) Math.ceil(SurveySupport.radius(quantum)
                / scanned) + 2);
        // Example: width 1200 at sampling 0.25 gives 300 pixels plus a 12-pixel halo on each side,
        // 324.
        int surfaceWidth = Math.max(1, (int) Math.ceil(width * sampling))
                + halo * 2;
        int surfaceHeight = Math.max(1, (int) Math.ceil(height * sampling))
                + halo * 2;
        Bitmap frame = Bitmap.createBitmap(surfaceWidth, surfaceHeight,
                Bitmap.Config.ARGB_8888);
        try {
            Canvas surface = new Canvas(frame);
            // Translate before scale, so screen coordinates from x() and y() land shifted by the
            // halo in surface pixels.
            surface.translate(halo, halo);
            surface.scale(sampling, sampling);
            // Antialiasing is off so edge pixels keep exact encoded values rather than blends of
            // two codes.
            paint.setAntiAlias(false);
            int pixels = surfaceWidth * surfaceHeight;
            // Three rasters: encoded depth bands, encoded contour/sounding depths, and the water mask.
            int[] ranges = new int[pixels];
            int[] soundings = new int[pixels];
            int[] mask = new int[pixels];
            try {
                for (At5Vector.Feature feature
                        : features.get(ChartAppearance.Layer.DEPTH_RANGES)) {
                    if (obsolete.getAsBoolean())
                        throw new CancellationException();
                    if (!measuredBand(feature))
                        continue;
                    ChartAppearance.Band band = frameBands.get(feature);
                    double paintedMinimum = band.minimum;
                    Double paintedMaximum = band.maximum;
                    // The band's limits are narrowed to the feature's own depths when they are
                    // ordered and inside the band. A band of 5–10 with a feature of 6–8 paints
                    // 6–8; a feature of 4–8 keeps 5–10. A null band maximum is open-ended.
                    if (feature.minDepthM != null && feature.maxDepthM != null
                            && feature.minDepthM >= paintedMinimum
                            && feature.maxDepthM > feature.minDepthM
                            && (paintedMaximum == null
                            || feature.maxDepthM <= paintedMaximum)) {
                        paintedMinimum = feature.minDepthM;
                        paintedMaximum = feature.maxDepthM;
                    }
                    // The encoded interval is passed as valueColor, which overrides drawPath's
                    // normal colour choice.
                    drawPath(surface, feature, ChartAppearance.Layer.DEPTH_RANGES,
                            DepthSurface.interval(paintedMinimum, paintedMaximum));
                }
                frame.getPixels(ranges, 0, surfaceWidth, 0, 0,
                        surfaceWidth, surfaceHeight);
                // The same bitmap is reused for each raster, so it is cleared after each read.
                frame.eraseColor(Color.TRANSPARENT);

                for (ChartAppearance.Layer layer : new ChartAppearance.Layer[]{
                        ChartAppearance.Layer.CONTOURS,
                        ChartAppearance.Layer.SOUNDINGS}) {
                    for (At5Vector.Feature feature : features.get(layer)) {
                        if (obsolete.getAsBoolean())
                            throw new CancellationException();
                        // Only finite depths can be encoded; null, NaN and infinite depths are
                        // skipped.
                        if (feature.depthM == null
                                || !Double.isFinite(feature.depthM))
                            continue;
                        paint.setColor(DepthSurface.encode(feature.depthM));
                        // Stroke width 0 is a hairline, one surface pixel wide whatever the scale.
                        paint.setStrokeWidth(0f);
                        paint.setStyle(Paint.Style.STROKE);
                        for (double[] coords : feature.paths) {
                            if (coords.length < 2)
                                continue;
                            // Kind 1 is a single point and kind 2 a polyline; other kinds add
                            // nothing to this raster.
                            if (feature.kind == 1) {
                                surface.drawPoint(x(coords[0]), y(coords[1]),
                                        paint);
                            } else if (feature.kind == 2) {
                                path.rewind();
                                path.moveTo(x(coords[0]), y(coords[1]));
                                // A trailing unpaired coordinate is ignored by the i + 1 bound.
                                for (int i = 2; i + 1 < coords.length; i += 2)
                                    path.lineTo(x(coords[i]), y(coords[i + 1]));
                                surface.drawPath(path, paint);
                            }
                        }
                    }
                }
                frame.getPixels(soundings, 0, surfaceWidth, 0, 0,
                        surfaceWidth, surfaceHeight);
                frame.eraseColor(Color.TRANSPARENT);

                // The mask raster is white where the water clip allows drawing and stays
                // transparent when clip reports nothing.
                if (waterMask.clip(surface, this::x, this::y, obsolete))
                    surface.drawColor(0xffffffff);
                frame.getPixels(mask, 0, surfaceWidth, 0, 0,
                        surfaceWidth, surfaceHeight);
            } finally {
                // Restores the paint even when CancellationException escapes a loop.
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
            }

            // The combined colours are read back from ranges, which becomes the output image.
            DepthSurface.colorize(ranges, soundings, mask,
                    surfaceWidth, surfaceHeight, quantum,
                    visible.contains(ChartAppearance.Layer.RELIEF),
                    obsolete);
            frame.setPixels(ranges, 0, surfaceWidth, 0, 0,
                    surfaceWidth, surfaceHeight);

            // Maps the whole bitmap, halo included, back to screen pixels; with halo 12 and
            // sampling 0.25 the left edge lands at -48.
            tileRect.set(-halo / sampling, -halo / sampling,
                    (surfaceWidth - halo) / sampling,
                    (surfaceHeight - halo) / sampling);
            paint.setAlpha(255);
            paint.setFilterBitmap(true);
            canvas.drawBitmap(frame, null, tileRect, paint);
            paint.setFilterBitmap(false);
        } finally {
            // A hardware-accelerated canvas can still refer to the bitmap after drawBitmap
            // returns, so it is only recycled for software canvases.
            if (!canvas.isHardwareAccelerated())
                frame.recycle();
        }
    }

    private void drawKind(Canvas canvas, int kind, boolean depthCovered) {
        // EnumSet iterates in declaration order, which fixes the drawing order between layers.
        for (ChartAppearance.Layer layer : visible) {
            // These three layers are never drawn in the water pass.
            if (layer == ChartAppearance.Layer.SHORES
                    || layer == ChartAppearance.Layer.TRANSPORT
                    || layer == ChartAppearance.Layer.TOPOGRAPHY)
                continue;
            for (At5Vector.Feature feature : features.get(layer)) {
                if (obsolete.getAsBoolean())
                    throw new CancellationException();
                // Precedence groups the last three terms, so only measured depth-range bands are
                // skipped, and only under depth coverage.
                if (feature.kind != kind
                        || !aquatic(layer, feature)
                        || depthCovered
                        && layer == ChartAppearance.Layer.DEPTH_RANGES
                        && measuredBand(feature))
                    continue;
                if (kind == 1) {
                    // Depth points are soundings, plus contour points that carry a depth in amber
                    // styles.
                    boolean depthPoint = layer == ChartAppearance.Layer.SOUNDINGS
                            || amberStyle()
                            && layer == ChartAppearance.Layer.CONTOURS
                            && feature.depthM != null;
                    // Contour depth points are hidden along with soundings when SOUNDINGS is not
                    // visible.
                    if (depthPoint && !visible.contains(ChartAppearance.Layer.SOUNDINGS))
                        continue;
                    // Amber depth points wait until drawWater finishes so they are placed after
                    // contour labels.
                    if (depthPoint && amberStyle())
                        deferredDepthPoints.add(feature);
                    else
                        drawPoint(canvas, feature, depthPoint);
                } else
                    drawPath(canvas, feature, layer, null);
            }
        }
    }

    /**
     * Builds one Path from all of the feature's parts and strokes or fills it once; a non-null
     * valueColor overrides the palette colours.
     */
    private void drawPath(Canvas canvas, At5Vector.Feature feature,
                          ChartAppearance.Layer layer, Integer valueColor) {
        boolean filled = feature.kind == 3;
        // Screen coordinates are collected for label placement only while the grid is active,
        // soundings are visible, and the feature is a contour line with a finite depth.
        boolean measuredDepths = labelColumns > 0
                && visible.contains(ChartAppearance.Layer.SOUNDINGS)
                && !filled
                && layer == ChartAppearance.Layer.CONTOURS
                && feature.depthM != null
                && Double.isFinite(feature.depthM);
        path.rewind();
        // WINDING fills the union of overlapping rings.
        path.setFillType(Path.FillType.WINDING);
        for (double[] coords : feature.paths) {
            if (coords.length < 2)
                continue;
            float[] screen = measuredDepths ? new float[coords.length] : null;
            float startX = x(coords[0]);
            float startY = y(coords[1]);
            path.moveTo(startX, startY);
            if (screen != null) {
                screen[0] = startX;
                screen[1] = startY;
            }
            for (int i = 2; i + 1 < coords.length; i += 2) {
                float nextX = x(coords[i]);
                float nextY = y(coords[i + 1]);
                path.lineTo(nextX, nextY);
                if (screen != null) {
                    screen[i] = nextX;
                    screen[i + 1] = nextY;
                }
            }
            if (screen != null) {
                ContourLabel label = ContourLabel.place(feature.depthM,
                        screen, width, height, density);
                if (label != null)
                    contourLabels.add(label);
            }
            if (filled)
                path.close();
        }
        paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
        // Amber contours use three styles. Whole-metre depths (10.0) are dark and 1 dp wide. Other
        // measured depths (10.5) are lighter, 0.58 dp and dashed. Unmeasured ones are faint and
        // solid.
        if (!filled && layer == ChartAppearance.Layer.CONTOURS
                && amberStyle()) {
            boolean measured = feature.depthM != null
                    && Double.isFinite(feature.depthM);
            boolean major = measured
                    && feature.depthM == Math.rint(feature.depthM);
            paint.setColor(major ? 0x933d4542
                    : measured ? 0x5448544e : 0x3848544e);
            paint.setStrokeWidth((major ? 1.0f : .58f) * density);
            if (measured && !major)
                paint.setPathEffect(minorContourDash);
            canvas.drawPath(path, paint);
            // Clears the dash so later strokes on the shared paint are solid.
            paint.setPathEffect(null);
            return;
        }
        Integer casingColor = feature.casingColor();
        // The casing is stroked first so the main stroke lies over it; NIGHT never draws casings.
        if (!filled && palette != ChartAppearance.Palette.NIGHT
                && casingColor != null && feature.casingWidth != null) {
            paint.setColor(casingColor);
            paint.setStrokeWidth(lineWidth(feature.casingWidth, 1.3f));
            canvas.drawPath(path, paint);
        }
        // Colour precedence: explicit valueColor, then fill or stroke chosen by palette and layer.
        paint.setColor(valueColor != null ? valueColor
                : filled ? fill(feature, layer)
                : stroke(feature, layer));
        // This local width is the stroke width and hides the view-width field for the rest of the
        // method.
        float width = lineWidth(feature.strokeWidth,
                layer == ChartAppearance.Layer.CONTOURS
                        ? 1.1f : 1.3f);
        paint.setStrokeWidth(width);
        canvas.drawPath(path, paint);
    }

    /**
     * Values are clamped to 1–16 before scaling by density, so 20 gives 16 × density; null uses
     * the fallback.
     */
    private float lineWidth(Integer value, float fallback) {
        float pixels = value == null ? fallback
                : Math.max(1, Math.min(16, value));
        return pixels * density;
    }

    /**
     * A depth-range feature is measured when it has a band and its layer name does not end in
     * "Background".
     */
    private boolean measuredBand(At5Vector.Feature feature) {
        return frameBands.containsKey(feature)
                && (feature.layer == null
                || !feature.layer.endsWith("Background"));
    }

    private int fill(At5Vector.Feature feature,
                     ChartAppearance.Layer layer) {
        // The feature's own colour wins outside NIGHT, for the CHART palette on any layer, and for
        // other palettes on layers other than depth ranges.
        Integer official = feature.fillColor();
        if (palette != ChartAppearance.Palette.NIGHT
                && (palette == ChartAppearance.Palette.CHART
                || layer != ChartAppearance.Layer.DEPTH_RANGES)
                && official != null) return official;
        if (layer == ChartAppearance.Layer.DEPTH_RANGES) {
            ChartAppearance.Band band = frameBands.get(feature);
            // Unmeasured bands in amber styles use the feature colour or a fixed light blue.
            if (amberStyle() && !measuredBand(feature))
                return official != null ? official : 0xffb5ddef;
            // Without a band the depth colour is computed from 0 m.
            double minimum = band == null ? 0.0 : band.minimum;
            if (palette == ChartAppearance.Palette.CUSTOM) {
                // A per-band custom colour is preferred; otherwise the custom base palette picks
                // the colour from the band minimum.
                Integer custom = band == null ? null
                        : customColors.get(band);
                return custom != null ? custom
                        : ChartView.depthColor(customBase, minimum,
                        official);
            }
            return ChartView.depthColor(palette, minimum, official);
        }
        if (layer == ChartAppearance.Layer.RELIEF) return 0x46516b74;
        if (layer == ChartAppearance.Layer.GENESIS) return 0x4564519c;
        if ("Waterbody Topography".equals(feature.layer))
            return palette == ChartAppearance.Palette.NIGHT
                    ? 0xff315867 : 0xffb5ddef;
        if ("Land Topography".equals(feature.layer))
            return palette == ChartAppearance.Palette.NIGHT
                    ? 0xff596154 : 0xffd5dfbd;
        return palette == ChartAppearance.Palette.NIGHT
                ? 0xff536460 : 0xffe1dcc5;
    }

    private int stroke(At5Vector.Feature feature,
                       ChartAppearance.Layer layer) {
        // Same rule as fill: the feature's own stroke wins outside NIGHT, except for contours
        // under non-CHART palettes.
        Integer official = feature.strokeColor();
        if (palette != ChartAppearance.Palette.NIGHT
                && (palette == ChartAppearance.Palette.CHART
                || layer != ChartAppearance.Layer.CONTOURS)
                && official != null) return official;
        if (layer == ChartAppearance.Layer.CONTOURS) {
            if (palette == ChartAppearance.Palette.NIGHT)
                return 0xff6fa5bb;
            // Contours are blue in BLUE and CUSTOM and dark navy in the remaining palettes.
            return palette == ChartAppearance.Palette.BLUE
                    || palette == ChartAppearance.Palette.CUSTOM
                    ? 0xff267ba3 : 0xff000088;
        }
        return palette == ChartAppearance.Palette.NIGHT
                ? 0xffa4a98f : 0xff8b846d;
    }

    private void drawPoint(Canvas canvas, At5Vector.Feature feature,
                           boolean depthPoint) {
        // Only the first coordinate pair of the first path is used; points without one draw
        // nothing.
        if (feature.paths.length == 0
                || feature.paths[0].length < 2) return;
        double[] coords = feature.paths[0];
        float screenX = x(coords[0]);
        float screenY = y(coords[1]);
        // Points outside the view are skipped, so they neither draw nor reserve label space.
        if (screenX < 0 || screenY < 0
                || screenX > width || screenY > height) return;
        paint.setStyle(Paint.Style.FILL);
        boolean amberDepth = depthPoint && amberStyle();
        // Non-depth points in grid mode first test that the dot and its text fit in free space;
        // the space is reserved only after the text is drawn.
        if (!depthPoint && labelColumns > 0) {
            String schematicLabel = feature.label;
            paint.setTextSize(13f * density);
            float rightExtent = 4f * density + screenX
                    + (schematicLabel == null ? 0f
                    : paint.measureText(schematicLabel)) + 2f * density;
            float topExtent = screenY - 3f * density;
            float bottomExtent = Math.max(screenY + 2f * density,
                    topExtent + paint.descent());
            if (!labelSpace(screenX - 2f * density,
                    topExtent + paint.ascent(), rightExtent,
                    bottomExtent, false)) return;
        }
        // Amber depth points need a free 46 by 28 dp box around the dot, which is tested and then
        // reserved.
        if (amberDepth && labelColumns > 0) {
            float halfWidth = 23f * density;
            float halfHeight = 14f * density;
            float left = screenX - halfWidth;
            float top = screenY - halfHeight;
            float right = screenX + halfWidth;
            float bottom = screenY + halfHeight;
            if (!labelSpace(left, top, right, bottom, false))
                return;
            labelSpace(left, top, right, bottom, true);
        }
        int dotColor = amberDepth ? ChartAppearance.AMBER_SOUNDING
                : palette == ChartAppearance.Palette.NIGHT
                ? 0xffd0e3dd
                : depthPoint ? 0xff1d5777 : 0xff304433;
        paint.setColor(dotColor);
        canvas.drawCircle(screenX, screenY,
                (amberDepth ? 1.35f : 2f) * density, paint);
        String text = feature.label;
        // Depth points without a label show the depth with one decimal in the default locale.
        if ((text == null || text.isEmpty()) && depthPoint
                && feature.depthM != null)
            text = String.format(Locale.getDefault(),
                    "%.1f", feature.depthM);
        // Depth text is only drawn when showDepthText is set; the dot is drawn either way.
        if (text != null && !text.isEmpty() && (!depthPoint || showDepthText)) {
            boolean labelRotated = screenRotation != 0f;
            // The text is turned against the view rotation so it reads upright on screen.
            if (labelRotated) {
                canvas.save();
                canvas.rotate(-screenRotation, screenX, screenY);
            }
            paint.setTextSize((depthPoint ? 11 : 13) * density);
            // A halo stroke goes first, then the fill in the dot colour over it.
            if (amberDepth) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.25f * density);
                paint.setColor(ChartAppearance.AMBER_HALO);
                canvas.drawText(text, screenX + 4f * density,
                        screenY - 3f * density, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(dotColor);
            }
            canvas.drawText(text, screenX + 4f * density,
                    screenY - 3f * density, paint);
            if (labelRotated) canvas.restore();
            // The reserved box is the unrotated text extent measured at the text size just set.
            if (labelColumns > 0) {
                float left = screenX + 4f * density;
                float top = screenY - 3f * density;
                labelSpace(left, top + paint.ascent(),
                        left + paint.measureText(text),
                        top + paint.descent(), true);
            }
        }
    }

    private void drawContourLabels(Canvas canvas) {
        if (contourLabels.isEmpty())
            return;
        // Whole-metre labels first, then the longest runs.
        contourLabels.sort(Comparator
                .comparing((ContourLabel label) ->
                        label.depth != Math.rint(label.depth))
                .thenComparing(Comparator.<ContourLabel>comparingDouble(
                        label -> label.runLength).reversed()));
        paint.setTextSize(11f * density);
        // ascent is negative, so this offset centres the text vertically on label.y.
        float baseline = -(paint.ascent() + paint.descent()) / 2f;
        for (ContourLabel label : contourLabels) {
            float halfWidth = 40f * density;
            float halfHeight = 25f * density;
            // Each label needs a free 80 by 50 dp box around its anchor.
            if (!labelSpace(label.x - halfWidth, label.y - halfHeight,
                    label.x + halfWidth, label.y + halfHeight, false))
                continue;
            // 12.0 shows as "12" and 2.5 as "2,5".
            String text = label.depth == Math.rint(label.depth)
                    ? Long.toString((long) label.depth)
                    : Double.toString(label.depth).replace('.', ',');
            paint.setFakeBoldText(label.depth == Math.rint(label.depth));
            float half = paint.measureText(text) / 2f;
            // The contour run must exceed the text width plus 12 dp, or the label is skipped
            // without reserving space.
            float requiredRun = 2f * half + 12f * density;
            if (label.runLength < requiredRun)
                continue;
            // Space is reserved only after both the grid and run-length checks pass.
            labelSpace(label.x - halfWidth, label.y - halfHeight,
                    label.x + halfWidth, label.y + halfHeight, true);
            canvas.save();
            // When the normalised sum of label angle and view rotation is beyond 90 degrees either
            // way, the text turns an extra 180 degrees to avoid showing upside down.
            canvas.rotate(Math.abs(ChartBearing.normalize(
                    label.angle + screenRotation)) > 90
                    ? label.angle + 180 : label.angle, label.x, label.y);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.25f * density);
            paint.setColor(0xb8fff6de);
            canvas.drawText(text, label.x - half, label.y + baseline, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff17282b);
            canvas.drawText(text, label.x - half, label.y + baseline, paint);
            canvas.restore();
        }
        // Fake bold is set per label, so it is cleared to keep later text on the shared paint
        // normal.
        paint.setFakeBoldText(false);
    }

    private boolean labelSpace(float left, float top,
                               float right, float bottom, boolean reserve) {
        // With reserve false this only tests the box; with true it marks the box in the grid.
        return ChartView.labelSpace(labelCells, labelColumns, density, left, top,
                right, bottom, reserve);
    }

    /**
     * Example: width 1000, 2 degrees across and a point 0.5 degrees east of centre gives 500 + 250
     * = 750.
     */
    private float x(double longitude) {
        return (float) (width * .5
                + (longitude - this.longitude) * width / widthDegrees);
    }

    private float y(double latitude) {
        return projectedY(ChartView.project(latitude));
    }

    /**
     * Uses the same width / widthDegrees scale as x(); larger northings map higher on screen. With
     * height 800, width 1000, 2 degrees and 0.4 above centre: 400 - 200 = 200.
     */
    private float projectedY(double northing) {
        return (float) (height * .5
                + (this.northing - northing) * width / widthDegrees);
    }

    /**
     * One bucket exists for every layer from construction, so layer lookups never return null;
     * bands are keyed by object identity, not equality.
     */
    static final class Features {
        final Map<ChartAppearance.Layer, List<At5Vector.Feature>> layers;
        final Map<At5Vector.Feature, ChartAppearance.Band> bands =
                new IdentityHashMap<>();
        /**
         * Counts every feature added, across all layers.
         */
        int count;
        ChartWaterMask waterMask;
        ChartView.TileImage surveyOverview;
        List<ChartView.TileImage> textureTiles = Collections.emptyList();
        List<Section> sections = Collections.emptyList();

        Features() {
            layers = new EnumMap<>(
                    ChartAppearance.Layer.class);
            for (ChartAppearance.Layer layer
                    : ChartAppearance.Layer.values())
                layers.put(layer, new ArrayList<>());
        }

        void add(ChartAppearance.Layer layer, At5Vector.Feature feature) {
            layers.get(layer).add(feature);
            count++;
            if (layer == ChartAppearance.Layer.DEPTH_RANGES) {
                ChartAppearance.Band band = ChartAppearance.Band.of(feature);
                // Depth ranges without a band are not stored, so measuredBand treats them as
                // unmeasured.
                if (band != null) bands.put(feature, band);
            }
        }
    }

    /**
     * A rectangular part of the view with its own features, texture and base, drawn by a child
     * renderer in drawHydrography.
     */
    static final class Section {
        final Features features;
        final ChartView.TileImage texture;
        final ChartView.TileImage base;
        /**
         * Read as bounds[0] and bounds[2] for the horizontal edges, bounds[3] for the top and
         * bounds[1] for the bottom.
         */
        final double[] bounds;

        Section(Features features, ChartView.TileImage texture,
                ChartView.TileImage base, double[] bounds) {
            this.features = features;
            this.texture = texture;
            this.base = base;
            this.bounds = bounds;
        }
    }

}
