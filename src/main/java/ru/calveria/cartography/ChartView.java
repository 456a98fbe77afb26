/*
 * Interactive Android chart view that keeps a camera made of a longitude, a Mercator northing in
 * degrees, a horizontal span in degrees and a rotation, and turns touch, key, compass and GPS
 * input into changes of that camera. Gesture, key and positioning changes go through changed(),
 * which marks the area dirty and schedules emitArea(). emitArea() chooses a whole-atlas overview,
 * a reduced frame while the map moves, or a full detail frame, pads its bounds and hands them to
 * the onAreaChanged consumer. The caller answers with setData() or areaReadFailed(), and setData()
 * renders the requested frame through FlatMapCache, whose completion callback may queue the next
 * request. onDraw() paints imagery, the vector base and the cached frame on a canvas rotated by
 * the bearing, then draws range rings, the GPS fix, waypoint or track guidance, user marks, the
 * ruler and the crosshair in screen space.
 */
package ru.calveria.cartography;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.OverScroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Degrees per screen pixel is widthDegrees / getWidth() on both axes, so longitude and the
 * Mercator northing share one scale and pixels stay square; bearing rotates screen offsets into
 * that frame through mapX/mapY and back through screenX/screenY.
 */
final class ChartView extends View {
    /**
     * Bitmap with its edges stored as integers in the units that fromMercator divides back into
     * degrees; onDraw stretches it over those edges, but only when the loaded frame is satellite
     * imagery.
     */
    static final class TileImage {
        final @NonNull Bitmap bitmap;
        final int west;
        final int south;
        final int east;
        final int north;

        TileImage(@NonNull Bitmap bitmap, int west, int south, int east, int north) {
            this.bitmap = bitmap;
            this.west = west;
            this.south = south;
            this.east = east;
            this.north = north;
        }
    }

    /**
     * Drawing hook called from onDraw on the already rotated canvas, with photoX and photoY as
     * projections to unrotated screen pixels; this view passes false as the satellite flag.
     */
    interface VectorBase {
        void draw(@NonNull Canvas canvas, @NonNull UserMarks.Project x, @NonNull UserMarks.Project y,
                float density, double metresPerPixel, boolean satellite);
    }

    /**
     * One area read: centre longitude and Mercator north, span in degrees, pixel size, a factor
     * applied to the screen density when rendering, and whether it is the whole-atlas overview or
     * a reduced frame taken while the map moves.
     */
    private static final class FrameRequest {
        final double lon;
        final double north;
        final double span;
        final int width;
        final int height;
        final float densityScale;
        final boolean overview;
        final boolean gesture;

        FrameRequest(double lon, double north, double span, int width, int height, float densityScale,
                boolean overview, boolean gesture) {
            this.lon = lon;
            this.north = north;
            this.span = span;
            this.width = width;
            this.height = height;
            this.densityScale = densityScale;
            this.overview = overview;
            this.gesture = gesture;
        }
    }

    /**
     * Ratio between degrees and the units of toMercator, fromMercator and metresPerPixel(); it has
     * no latitude term, so callers multiply by the cosine of the latitude where ground distance
     * matters.
     */
    private static final double METRES_PER_DEGREE = 110946.25761734448;

    /**
     * Receives [west, south, east, north] in degrees for each area emitArea wants read; the answer
     * comes back through setData or areaReadFailed.
     */
    private final Consumer<double[]> onAreaChanged;
    private double longitude;
    /**
     * westBound and eastBound are longitudes, while southBound and northBound are Mercator
     * northings from project(); the overview request and sampleHalfHeight use them in those units.
     */
    private double westBound;
    private double eastBound;
    private double southBound;
    private double northBound;
    // Mercator northing of the view centre, in degrees.
    private double northing;
    /**
     * Horizontal span of the view in degrees of longitude; zoom and pinch keep it between 0.0004
     * and 8.
     */
    private double widthDegrees;
    private final ScaleGestureDetector pinch;
    private final SharedPreferences settings;
    private final ChartOrientation orientation;
    /**
     * Imagery opacity in percent, 75 unless a value is saved; it is passed to each rendered frame.
     */
    private int opacity;
    private final GestureDetector pan;
    private final ChartBearing bearing = new ChartBearing();
    /**
     * Compass heading from setPhoneHeading; while it is NaN, neither the heading arrow nor the
     * accessibility state is shown.
     */
    private float phoneHeading = Float.NaN;
    private boolean headingIsTrue;
    /**
     * Course from updateCourse, NaN when ChartOrientation.reliableCourse gives none and after
     * clearGuideFix; updateOrientation only uses it while the fix is fresh.
     */
    private double gpsCourse = Double.NaN;
    /**
     * Bearing from the fix to the guide target; NaN means it still has to be taken, so
     * updateOrientation fills it once per followed waypoint, while setLocationFix refreshes it on
     * each fix during a track return.
     */
    private double legBearing = Double.NaN;
    private final Path headingArrow = new Path();
    /**
     * Pointer ids of the tracked finger pair, -1 when no pair is tracked; onTouchEvent checks
     * firstFinger alone to decide whether ACTION_MOVE goes to movePair.
     */
    private int firstFinger = -1;
    private int secondFinger = -1;
    /**
     * Angle, span and midpoint offset from the view centre of the pair at the previous movePair
     * call, the baseline for the next call.
     */
    private double fingerAngle;
    private double fingerSpan;
    private double fingerX;
    private double fingerY;
    /**
     * Twist summed since the pair started; rotation begins only once its size reaches 4 degrees,
     * after which twisting stays true until the pair restarts.
     */
    private double angleTravel;
    private boolean twisting;
    /**
     * Scratch output of projectOnScreen shared by hit testing and drawing; drawHeading reads the
     * fix position that drawLocationFix has just left here.
     */
    private final float[] screenPoint = new float[2];
    /**
     * Longitude of the last accepted fix, NaN until one arrives; clearGuideFix leaves it set, so
     * the fix dot and range rings keep using the last position.
     */
    private double fixLon = Double.NaN;
    private double fixLat;
    /**
     * Horizontal accuracy in metres, 0 when the fix gave a non-finite value.
     */
    private float fixAccuracy;
    private Runnable guideChanged;
    private Runnable guidePositionChanged;
    private UserMarks.Mark following;
    private TrackReturn trackReturn;
    private UserMarks marks;
    private Consumer<UserMarks.Mark> waypointTap;
    private List<TileImage> images = Collections.emptyList();
    private TileImage waterTexture;
    private int waterTextureOpacity;
    private TileImage waterBase;
    private ChartWaterMask waterMask;
    private List<TileImage> textureTiles = Collections.emptyList();
    private Map<At5Vector.Feature, ChartAppearance.Band> frameBands;
    private List<FlatMapRenderer.Section> sections = Collections.emptyList();
    private VectorBase vectorBase;
    private boolean satelliteFrame;
    private final FlatMapCache flatCache = new FlatMapCache(this::flatFrameReady);
    private final Paint photoInk = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF photoRect = new RectF();
    private final UserMarks.Project photoX = this::photoX;
    private final UserMarks.Project photoY = lat -> photoNorth(project(lat));
    private final EnumSet<ChartAppearance.Layer> visible = EnumSet.noneOf(ChartAppearance.Layer.class);
    private Map<ChartAppearance.Layer, List<At5Vector.Feature>> features;
    private final Paint overlayInk = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final MapRuler ruler = new MapRuler();
    private final RangeRings rangeRings = new RangeRings();
    private final Path crossArms = new Path();
    /**
     * elapsedRealtime of the last accepted fix, -1 when there is none or after clearGuideFix;
     * hasFreshFix and the ordering check in setLocationFix read it.
     */
    private long fixElapsedMillis = -1L;
    // Refreshes the guide once the last fix has grown stale.
    private final Runnable fixExpired = this::notifyGuidePosition;
    private final Paint rulerInk = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path rulerLine = new Path();
    private Runnable rulerChanged;
    private boolean rulerActive;
    /**
     * Down time of the tap waiting in rulerTapLon and rulerTapLat; onSingleTapConfirmed compares
     * it to recognise that same tap.
     */
    private long rulerTapTime = -1;
    private double rulerTapLon;
    private double rulerTapLat;
    /**
     * True between a ruler tap and the moment it is added, dropped by a double tap, an undo, a
     * reset or detaching.
     */
    private boolean pendingRulerTap;
    /**
     * True from ACTION_DOWN to ACTION_UP or ACTION_CANCEL; together with an unfinished fling it
     * makes moving() true.
     */
    private boolean touchDown;
    private final OverScroller fling;
    // Long-pressed point, or null when the crosshair stays at the view centre.
    private @Nullable double[] pickedPoint;
    /**
     * Scratch screen point for the guide target in drawGuide.
     */
    private final float[] destination = new float[2];
    /**
     * Output of Location.distanceBetween: [0] is the distance in metres, [1] the initial bearing
     * in degrees.
     */
    private final float[] guideDistance = new float[2];
    private final Paint guideInk = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Run whenever the picked point is set or cleared, and when pan, zoom or rotation moves it on
     * screen.
     */
    Runnable cursorChanged;
    /**
     * True from the first extra finger until the next ACTION_DOWN; it keeps long press, taps,
     * one-finger scaling and fling from acting during a two-finger gesture.
     */
    private boolean multiTouchGesture;
    private Runnable ringsLocationChanged;
    private boolean rangeRingsShown;
    private boolean toolsShown;
    private Consumer<Float> orientationChanged;
    /**
     * Overlay that onDraw invalidates along with the chart while it is shown, and that can read
     * windBearing().
     */
    WindOverlay wind;

    private final float density;
    /**
     * Positive only after useSampleView or clearAtlas; then onSizeChanged caps the first width and
     * emitArea and flatFrameReady ask for a whole-atlas overview.
     */
    private double sampleHalfHeight;
    /**
     * Last OverScroller position applied by computeScroll, reset to 0 when each fling starts at
     * the origin.
     */
    private int lastFlingX;
    private int lastFlingY;
    /**
     * Time and bearing of the last rotation that requested a new map frame, used to throttle
     * requests in updateOrientation.
     */
    private long orientationFrameTime;
    private double lastFrameBearing;
    /**
     * Posted by queueArea; one instance so removeCallbacks can cancel or replace the pending
     * request.
     */
    private final Runnable requestArea = this::emitArea;
    /**
     * Set by each call to changed() and cleared only when emitArea sends a full detail request.
     */
    private boolean pendingArea;
    /**
     * True from emitArea until setData or areaReadFailed; detaching and refreshFeatures also clear
     * it so a lost answer cannot block later requests.
     */
    private boolean readInFlight;
    /**
     * Frame whose area was last sent; setData copies it to dataFrame, the frame the loaded data
     * belongs to.
     */
    private FrameRequest requestedFrame;
    private FrameRequest dataFrame;
    /**
     * True while requestArea is posted, so queueArea can keep or replace it.
     */
    private boolean requestQueued;
    /**
     * Incremented on each emitted request, on detach and in refreshFeatures; volatile so
     * cameraVersion() returns the latest value to any thread.
     */
    private volatile long cameraVersion;

    // Set once a saved viewport is restored, so the first layout keeps its width.
    private boolean restoredViewport;

    /**
     * bounds is [west, south, east, north] in degrees; saved orientation, layers, rings and
     * opacity come from the chart-appearance preferences.
     */
    ChartView(@NonNull Context context, @NonNull double[] bounds,
            @NonNull Consumer<double[]> onAreaChanged) {
        super(context);
        this.onAreaChanged = onAreaChanged;
        westBound = bounds[0];
        eastBound = bounds[2];
        // Latitude bounds are kept as Mercator northings, the unit of the camera's northing.
        southBound = project(bounds[1]);
        northBound = project(bounds[3]);
        density = getResources().getDisplayMetrics().density;
        fling = new OverScroller(context);
        settings = context.getSharedPreferences("chart-appearance-v1", Context.MODE_PRIVATE);
        ChartOrientation.Mode mode;
        // A saved mode name that matches no constant makes valueOf throw, and the view falls back
        // to north-up.
        try {
            mode = ChartOrientation.Mode.valueOf(
                    settings.getString("orientation-mode", ChartOrientation.Mode.NORTH.name()));
        } catch (IllegalArgumentException exception) {
            mode = ChartOrientation.Mode.NORTH;
        }
        orientation = new ChartOrientation(mode, settings.getFloat("orientation-angle", 0));
        // Only manual mode starts at the saved angle; other modes keep ChartBearing's initial
        // value until updateOrientation turns it.
        if (mode == ChartOrientation.Mode.MANUAL) {
            bearing.set(settings.getFloat("orientation-angle", 0));
        }
        rangeRingsShown = settings.getBoolean("range-rings", false);
        // Each layer starts from its saved choice, or its default when nothing is saved; the fixed
        // overrides follow.
        for (ChartAppearance.Layer layer : ChartAppearance.Layer.values()) {
            if (settings.getBoolean("layer-" + layer.name(), layer.shownByDefault)) {
                visible.add(layer);
            }
        }
        // Shores and depth ranges are always shown; transport and topography always start hidden.
        visible.add(ChartAppearance.Layer.SHORES);
        visible.add(ChartAppearance.Layer.DEPTH_RANGES);
        visible.remove(ChartAppearance.Layer.TRANSPORT);
        visible.remove(ChartAppearance.Layer.TOPOGRAPHY);
        opacity = settings.getInt("opacity", 75);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setContentDescription("Карта. Касание показывает или скрывает инструменты. "
                + "Удерживайте место для установки точки.");
        // Start at a fixed point when the atlas bounds contain it, otherwise at the middle of the
        // bounds, averaged in Mercator northing rather than latitude.
        if (bounds[0] <= 50.087 && bounds[2] >= 50.087 && bounds[1] <= 53.188
                && bounds[3] >= 53.188) {
            longitude = 50.087;
            northing = project(53.188);
        } else {
            longitude = (bounds[0] + bounds[2]) / 2d;
            northing = (project(bounds[1]) + project(bounds[3])) / 2d;
        }
        // About 15% more than the atlas width, kept within 0.002 to 0.095 degrees: a 0.05° atlas
        // starts 0.0575° wide, a 1° atlas at 0.095°.
        widthDegrees = Math.max(0.002, Math.min(0.095, (bounds[2] - bounds[0]) * 1.15));
        pan = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // A new touch confirms a ruler tap that was still waiting for a possible double tap.
                commitRulerTap();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                // No point is picked while measuring, during a two-finger gesture, before layout,
                // or when nothing listens for it.
                if (rulerActive || multiTouchGesture || getWidth() == 0 || cursorChanged == null) {
                    return;
                }
                // A new array each time, so a caller holding the previous cursor array is not
                // changed under it.
                pickedPoint = new double[2];
                mapCoordinate(event.getX(), event.getY(), pickedPoint);
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                cursorChanged.run();
                invalidate();
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if (!rulerActive || multiTouchGesture || getWidth() <= 0) {
                    return true;
                }
                // Same mapping as mapCoordinate, done here after the width was checked to be
                // positive.
                double scale = widthDegrees / getWidth();
                double px = event.getX() - getWidth() * .5d;
                double py = event.getY() - getHeight() * .5d;
                // The tap is only recorded; it becomes a ruler point when it is confirmed as a
                // single tap or when the next touch goes down.
                rulerTapLon = longitude + bearing.mapX(px, py) * scale;
                rulerTapLat = inverse(northing - bearing.mapY(px, py) * scale);
                rulerTapTime = event.getDownTime();
                pendingRulerTap = true;
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // Matches only the tap recorded by onSingleTapUp, so the ruler point is added once
                // no double tap followed it.
                if (event.getDownTime() == rulerTapTime) {
                    commitRulerTap();
                    return true;
                }
                if (!rulerActive && !multiTouchGesture) {
                    // With a picked point showing, a tap only removes it and does nothing else.
                    if (pickedPoint != null) {
                        clearCursor();
                        return true;
                    }
                    // A tapped waypoint goes to the waypoint handler before the tap can toggle the
                    // tools.
                    UserMarks.Mark tappedMark = waypointAt(event.getX(), event.getY());
                    if (tappedMark != null && waypointTap != null) {
                        waypointTap.accept(tappedMark);
                        return true;
                    }
                    // A plain tap on the chart goes to the click listener, which toggles the tools.
                    return performClick();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent start, MotionEvent now,
                                    float distanceX, float distanceY) {
                if (pinch.isInProgress() || now.getPointerCount() != 1) {
                    // The second finger has already turned this into a map scale/rotation gesture.
                    return true;
                }
                // Panning returns the crosshair to the view centre.
                clearCursor();
                shift(distanceX, distanceY);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // A double tap zooms in; it must not also leave a ruler point behind.
                pendingRulerTap = false;
                // GestureDetector reports the double tap before the second touch's onDown, so the
                // pending tap is already cleared when commitRulerTap runs.
                zoom(1.6, event.getX(), event.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX,
                                   float velocityY) {
                // Releasing from a two-finger gesture never starts a fling.
                if (multiTouchGesture || end.getPointerCount() != 1) {
                    return false;
                }
                // The fling runs from the origin and stops a third of the view away; on a 1080 px
                // wide view it travels at most 360 px sideways.
                lastFlingX = 0;
                lastFlingY = 0;
                int rangeX = getWidth() / 3;
                int rangeY = getHeight() / 3;
                // Velocities are negated so the scroller moves like onScroll distances and
                // computeScroll can pass its steps straight to shift.
                fling.fling(0, 0, Math.round(-velocityX), Math.round(-velocityY),
                        -rangeX, rangeX, -rangeY, rangeY);
                postInvalidateOnAnimation();
                return true;
            }
        });
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(@NonNull ScaleGestureDetector detector) {
                // Scaling is applied here only while no second finger came down in this gesture;
                // two-finger zoom is done by movePair.
                if (!multiTouchGesture) {
                    zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }
        });
    }

    /**
     * Places the camera on a sample area and applies defaults that hold only where the user has
     * saved no choice.
     */
    void useSampleView(double longitude, double latitude, double width) {
        this.longitude = longitude;
        northing = project(latitude);
        widthDegrees = width;
        // Northing distance to the nearer atlas edge, so a centre near an edge yields a small
        // value and a tighter first width.
        sampleHalfHeight = Math.min(northing - southBound, northBound - northing);
        if (!settings.contains("opacity")) {
            opacity = 100;
        }
        for (ChartAppearance.Layer previous : new ChartAppearance.Layer[]{
                ChartAppearance.Layer.TRANSPORT, ChartAppearance.Layer.OBJECTS,
                ChartAppearance.Layer.TOPOGRAPHY
        }) {
            if (!settings.contains("layer-" + previous.name())) {
                visible.remove(previous);
            }
        }
        if (!settings.contains("layer-" + ChartAppearance.Layer.RELIEF.name())) {
            visible.add(ChartAppearance.Layer.RELIEF);
        }
    }

    /** Restores the camera saved under the given key, if the saved values are plausible. */
    void restoreViewport(@NonNull String sourceId) {
        // Values are stored as raw double bits in longs, as saveViewport writes them.
        SharedPreferences viewport = getContext().getSharedPreferences("chart-viewports",
                Context.MODE_PRIVATE);
        double savedLongitude = Double.longBitsToDouble(viewport.getLong(sourceId + "/lon", 0));
        double savedNorth = Double.longBitsToDouble(viewport.getLong(sourceId + "/north", 0));
        double savedWidth = Double.longBitsToDouble(viewport.getLong(sourceId + "/span", 0));
        // The negated test also rejects NaN; the width range matches the zoom clamp and the
        // northing limit matches changed(), so only a camera the gestures could produce is
        // restored.
        if (!(Math.abs(savedLongitude) <= 180d && Math.abs(savedNorth) <= 178d
                && savedWidth >= 0.0004d && savedWidth <= 8d)) {
            return;
        }
        longitude = savedLongitude;
        northing = savedNorth;
        widthDegrees = savedWidth;
        // Tells onSizeChanged not to refit the restored width on the first layout.
        restoredViewport = true;
    }

    void saveViewport(@NonNull String sourceId) {
        // Before layout the camera may still be unfitted, so nothing is saved.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        getContext().getSharedPreferences("chart-viewports", Context.MODE_PRIVATE).edit()
                .putLong(sourceId + "/lon", Double.doubleToLongBits(longitude))
                .putLong(sourceId + "/north", Double.doubleToLongBits(northing))
                .putLong(sourceId + "/span", Double.doubleToLongBits(widthDegrees)).apply();
    }

    /**
     * Marks are drawn and hit-tested only after this is set.
     */
    void setUserMarks(@NonNull UserMarks userMarks) {
        marks = userMarks;
        invalidate();
    }

    /**
     * tap receives a tapped waypoint, changed runs when guidance starts or stops, positionChanged
     * when the fix or target moves.
     */
    void setWaypointActions(@NonNull Consumer<UserMarks.Mark> tap, @NonNull Runnable changed,
                            @NonNull Runnable positionChanged) {
        waypointTap = tap;
        guideChanged = changed;
        guidePositionChanged = positionChanged;
    }

    /**
     * Returns the mark whose screen position is closest to the touch within 24 dp, or null.
     */
    private @Nullable UserMarks.Mark waypointAt(float x, float y) {
        if (marks == null) {
            return null;
        }
        List<UserMarks.Mark> points = marks.points();
        // Radius 24 dp compared as a squared distance; at density 2 that is 48 px, so the first
        // candidate must be nearer than 2304 px².
        float grab = 24f * density;
        float side = grab * grab;
        float offscreen = 14f * density;
        UserMarks.Mark nearest = null;
        // Walks from the end of the list and replaces only on a strictly smaller distance, so
        // among equally close marks the later one wins.
        for (int index = points.size() - 1; index >= 0; index--) {
            UserMarks.Mark candidate = points.get(index);
            projectOnScreen(candidate.lon, candidate.lat, screenPoint);
            // Marks more than 14 dp outside the view are skipped even if the touch is near them.
            if (screenPoint[0] < -offscreen || screenPoint[0] > getWidth() + offscreen
                    || screenPoint[1] < -offscreen || screenPoint[1] > getHeight() + offscreen) {
                continue;
            }
            float distanceX = x - screenPoint[0];
            float distanceY = y - screenPoint[1];
            float distance = distanceX * distanceX + distanceY * distanceY;
            if (distance < side) {
                nearest = candidate;
                side = distance;
            }
        }
        return nearest;
    }

    boolean isFollowing(@Nullable UserMarks.Mark mark) {
        // Marks are compared by identity, so a replaced object is no longer followed until
        // waypointChanged swaps it in.
        return following != null && following == mark;
    }

    boolean hasGuide() {
        return following != null || trackReturn != null;
    }

    /**
     * Starts guiding to a waypoint, or with null ends all guidance; an active track return always
     * ends here.
     */
    void followWaypoint(@Nullable UserMarks.Mark mark) {
        trackReturn = null;
        following = mark;
        // Cleared so updateOrientation takes a new leg bearing for this target from the next fresh
        // fix.
        legBearing = Double.NaN;
        updateOrientation();
        if (guideChanged != null) {
            guideChanged.run();
        }
        invalidate();
    }

    void stopFollowing() {
        followWaypoint(null);
    }

    /** Guides back along a track; without a fresh fix the chart centres on the track's last point. */
    void returnAlong(@NonNull UserMarks.Track selectedTrack) {
        // Waypoint and track guidance exclude each other.
        following = null;
        trackReturn = new TrackReturn(selectedTrack);
        legBearing = Double.NaN;
        if (hasFreshFix()) {
            trackReturn.position(fixLon, fixLat, fixAccuracy);
        } else {
            // Assumes the track has a segment whose xy array holds longitude, latitude pairs; the
            // last pair is passed to centerOn.
            UserMarks.Segment lastSegment = selectedTrack.segments.get(
                    selectedTrack.segments.size() - 1);
            // No fix yet: show the last recorded point of the track.
            centerOn(lastSegment.xy[lastSegment.xy.length - 2],
                    lastSegment.xy[lastSegment.xy.length - 1]);
        }
        updateOrientation();
        if (guideChanged != null) {
            guideChanged.run();
        }
        invalidate();
    }

    void trackChanged(@NonNull UserMarks.Track updated, @Nullable UserMarks.Track replacement) {
        // The track is compared by identity; a null replacement ends guidance, otherwise guidance
        // continues along the new object.
        if (trackReturn != null && trackReturn.track == updated) {
            if (replacement == null) {
                stopFollowing();
            } else {
                trackReturn.track = replacement;
            }
        }
        notifyGuidePosition();
    }

    void waypointChanged(@NonNull UserMarks.Mark updated, @Nullable UserMarks.Mark replacement) {
        // A deleted followed waypoint ends guidance; an edited one is swapped in and the guide
        // position is refreshed.
        if (isFollowing(updated)) {
            if (replacement == null) {
                stopFollowing();
            } else {
                following = replacement;
                if (guidePositionChanged != null) {
                    guidePositionChanged.run();
                }
            }
        }
        invalidate();
    }

    void clearGuideFix() {
        // Cancels the expiry timer and marks the fix as missing; fixLon and fixLat stay, so the
        // last position is still drawn.
        removeCallbacks(fixExpired);
        fixElapsedMillis = -1L;
        gpsCourse = Double.NaN;
        notifyGuidePosition();
    }

    private void notifyGuidePosition() {
        // Used on fix changes and on fix expiry, so listeners can rebuild guideLabel and the view
        // redraws.
        if (guidePositionChanged != null) {
            guidePositionChanged.run();
        }
        invalidate();
    }

    private boolean hasFreshFix() {
        // A fix is fresh for under 120 000 ms, the same limit setLocationFix applies when
        // accepting a fix and when timing its expiry.
        return fixElapsedMillis >= 0L
                && SystemClock.elapsedRealtime() - fixElapsedMillis < 120_000L;
    }

    /**
     * Returns the guidance text: a waiting-for-GPS label without a fresh fix or track target, an
     * end-of-track label once the return is finished, distance and course otherwise, or an empty
     * string without guidance.
     */
    @NonNull String guideLabel() {
        if (trackReturn != null) {
            if (!hasFreshFix() || !trackReturn.hasTarget()) {
                return "Ожидание GPS · " + trackReturn.track.name;
            }
            if (trackReturn.finished()) {
                return trackReturn.endsAtGap() ? "Достигнут разрыв трека" : "Начало трека достигнуто";
            }
            return directions(trackReturn.longitude(), trackReturn.latitude(),
                    "Возврат · " + trackReturn.track.name);
        }
        if (following == null) {
            return "";
        }
        if (!hasFreshFix()) {
            return "Ожидание GPS · " + following.name;
        }
        return directions(following.lon, following.lat, following.name);
    }

    /**
     * Builds distance, course and name from the last fix to the destination.
     */
    private @NonNull String directions(double destinationLon, double destinationLat,
                                      @NonNull String destinationName) {
        Location.distanceBetween(fixLat, fixLon, destinationLat, destinationLon, guideDistance);
        // Below 1 km whole metres, otherwise kilometres with one decimal in Russian number style:
        // 1534 m becomes 1,5 km.
        String distance = guideDistance[0] < 1_000f
                ? Math.round(guideDistance[0]) + " м"
                : String.format(new Locale("ru", "RU"), "%.1f км", guideDistance[0] / 1_000f);
        // distanceBetween gives a bearing between -180 and 180, so 360 is added before the
        // remainder: -90.4 rounds to -90 and becomes 270.
        int heading = (Math.round(guideDistance[1]) + 360) % 360;
        // Within half a metre no course is shown, since a bearing over such a distance says
        // nothing.
        return guideDistance[0] < 0.5f
                ? "0 м · " + destinationName
                : distance + " · курс " + heading + "° · " + destinationName;
    }

    void setRulerChanged(@NonNull Runnable changed) {
        rulerChanged = changed;
    }

    boolean isRulerActive() {
        return rulerActive;
    }

    int rulerCount() {
        return ruler.count();
    }

    double rulerMetres() {
        return ruler.metres();
    }

    /**
     * Entering ruler mode removes the picked point and starts an empty measurement.
     */
    void startRuler() {
        if (rulerActive) {
            return;
        }
        // While measuring, long press cannot set a point, so a leftover point is removed.
        clearCursor();
        rulerActive = true;
        setContentDescription("Линейка. Касайтесь карты, чтобы измерить расстояние. "
                + "При управлении с клавиатуры точка добавляется в центре карты.");
        rulerReset();
    }

    /** Leaves measuring mode and clears the measured line. */
    void stopRuler() {
        if (!rulerActive) {
            return;
        }
        // Restores the ordinary description and empties the measurement.
        rulerActive = false;
        setContentDescription("Карта. Касание показывает или скрывает инструменты. "
                + "Удерживайте место для установки точки.");
        rulerReset();
    }

    void rulerUndo() {
        // A tap still waiting for confirmation is dropped too, so it cannot reappear after the
        // undo.
        pendingRulerTap = false;
        ruler.undo();
        notifyRuler();
    }

    void rulerReset() {
        pendingRulerTap = false;
        ruler.clear();
        notifyRuler();
    }

    private void notifyRuler() {
        invalidate();
        if (rulerChanged != null) {
            rulerChanged.run();
        }
    }

    private void commitRulerTap() {
        // Runs from onDown and onSingleTapConfirmed; the flag makes sure one tap is added at most
        // once.
        if (!pendingRulerTap) {
            return;
        }
        pendingRulerTap = false;
        // Nothing is added if measuring stopped meanwhile or the ruler refuses the point.
        if (rulerActive && ruler.add(rulerTapLon, rulerTapLat)) {
            notifyRuler();
        }
    }

    @Override
    public boolean performClick() {
        // Outside ruler mode the click reaches the listener, which shows or hides the tools.
        if (!rulerActive) {
            return super.performClick();
        }
        // In ruler mode a click, such as one from the keyboard, adds a point at the map centre.
        if (ruler.add(centerLongitude(), centerLatitude())) {
            notifyRuler();
        }
        return true;
    }

    boolean hasVectorBase() {
        return vectorBase != null;
    }

    void setVectorBase(@Nullable VectorBase source) {
        // The base is drawn in onDraw, so a redraw is enough; no new area is requested.
        vectorBase = source;
        postInvalidateOnAnimation();
    }

    long cameraVersion() {
        // Lets a reader compare the value taken when a read was requested with the current one.
        return cameraVersion;
    }

    /** Re-renders the chart after a change of layers or opacity. */
    void invalidateMapContent() {
        flatCache.discardOverview();
        if (!flatViewReady()) {
            return;
        }
        // An overview frame cannot stand in for the detail frame, so a new one is requested.
        if (dataFrame == null || dataFrame.overview) {
            pendingArea = true;
        }
        if (dataFrame != null && !readInFlight) {
            // The loaded data is re-rendered with the new settings when no read is pending;
            // without data a request is queued instead.
            renderFrame(dataFrame);
        } else if (!readInFlight) {
            queueArea(0, false);
        }
    }

    private boolean flatViewReady() {
        // Requests and renders need a laid-out, attached view; detaching clears all request state.
        return isAttachedToWindow() && getWidth() > 0 && getHeight() > 0;
    }

    private void renderFrame(@NonNull FrameRequest request) {
        // FlatMapCache supplies the width, height and span used by the renderer; the renderer
        // takes the request's centre and the view's current bearing, opacity and loaded data.
        flatCache.render(request.width, request.height, request.lon, request.north, request.span,
                request.overview, request.gesture,
                (w, h, span, cancelled) -> new FlatMapRenderer(w, h, request.lon, request.north,
                        span, density * request.densityScale, bearing.degrees(),
                        !request.overview && widthDegrees < 0.095d,
                        ChartAppearance.Palette.AMBER, ChartAppearance.Palette.AMBER, opacity,
                        satelliteFrame, visible.clone(), features, frameBands,
                        Collections.emptyMap(), images, null, waterTexture, waterTextureOpacity,
                        waterBase, cancelled).withWaterData(waterMask, textureTiles)
                        .withSections(sections));
    }

    private boolean moving() {
        // A held finger or a running fling counts as movement and lowers request resolution.
        return touchDown || !fling.isFinished();
    }

    /**
     * FlatMapCache's completion callback; it draws the new frame and, when no read is pending,
     * asks for more data.
     */
    private void flatFrameReady() {
        postInvalidateOnAnimation();
        if (!flatViewReady() || readInFlight) {
            return;
        }
        if (pendingArea) {
            // A dirty area is requested after 95 ms while moving and at once when settled; in
            // sample mode a missing overview is asked for after 150 ms.
            queueArea(moving() ? 95 : 0, false);
        } else if (sampleHalfHeight > 0 && !flatCache.hasOverview()) {
            queueArea(150, false);
        }
    }

    void setToolsShown(boolean shown) {
        // Arm length of the crosshair depends on whether the tools are shown.
        toolsShown = shown;
        invalidate();
    }

    boolean ringsShown() {
        return rangeRingsShown;
    }

    void setRingsLocationChanged(@NonNull Runnable changed) {
        ringsLocationChanged = changed;
    }

    /** Shows or hides the range rings and remembers the choice. */
    void setRangeRingsShown(boolean shown) {
        if (shown == rangeRingsShown) {
            return;
        }
        rangeRingsShown = shown;
        // Saved at once, so the choice survives a restart.
        settings.edit().putBoolean("range-rings", shown).apply();
        if (ringsLocationChanged != null) {
            ringsLocationChanged.run();
        }
        invalidate();
    }

    void setOrientationChanged(@NonNull Consumer<Float> changed) {
        orientationChanged = changed;
        // The listener receives the current bearing at once, so it needs no separate first query.
        changed.accept(bearing.degrees());
    }

    @NonNull ChartOrientation.Mode orientationMode() {
        return orientation.mode();
    }

    boolean needsCourse() {
        return orientation.needsCourse();
    }

    void selectOrientation(@NonNull ChartOrientation.Mode mode) {
        // Selecting a mode passes the current bearing, so manual mode can start from the angle now
        // shown.
        orientation.select(mode, bearing.degrees());
        applySelectedOrientation();
    }

    void toggleCompass() {
        orientation.toggleNorth(bearing.degrees());
        applySelectedOrientation();
    }

    private void applySelectedOrientation() {
        // Saving first keeps the stored mode in step with the one applied below.
        persistOrientation();
        updateOrientation();
        if (ringsLocationChanged != null) {
            ringsLocationChanged.run();
        }
    }

    private void persistOrientation() {
        // ChartOrientation decides what mode and angle to store for the current bearing.
        settings.edit().putString("orientation-mode", orientation.modeToSave().name())
                .putFloat("orientation-angle", (float) orientation.rotationToSave(bearing.degrees()))
                .apply();
    }

    void setPhoneHeading(float degrees, boolean isTrue) {
        // isTrue tells whether the heading is true or magnetic; it only changes the accessibility
        // text.
        phoneHeading = degrees;
        headingIsTrue = isTrue;
        updateOrientation();
        postInvalidateOnAnimation();
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(@NonNull AccessibilityNodeInfo node) {
        super.onInitializeAccessibilityNodeInfo(node);
        // setStateDescription needs API 30; 359.6 rounds to 360 and the remainder shows it as 0.
        if (Build.VERSION.SDK_INT >= 30 && Float.isFinite(phoneHeading)) {
            node.setStateDescription("Телефон · " + (Math.round(phoneHeading) % 360)
                    + (headingIsTrue ? "°" : "° магнитный"));
        }
    }

    void updateCourse(@NonNull Location location) {
        // Missing speed, bearing or bearing accuracy is passed as NaN, leaving the decision to
        // reliableCourse.
        gpsCourse = ChartOrientation.reliableCourse(location.hasSpeed() ? location.getSpeed() : Double.NaN,
                location.hasBearing() ? location.getBearing() : Double.NaN,
                location.hasBearingAccuracy() ? location.getBearingAccuracyDegrees() : Double.NaN);
        updateOrientation();
    }

    /**
     * Recomputes the bearing the current mode asks for from compass, fresh GPS course and leg
     * bearing, and applies it when it changed enough.
     */
    private void updateOrientation() {
        // The leg bearing is taken once per followed waypoint, and only from a fix more than half
        // a metre away, where the bearing is meaningful.
        if (following != null && hasFreshFix() && !Double.isFinite(legBearing)) {
            Location.distanceBetween(fixLat, fixLon, following.lat, following.lon, guideDistance);
            if (guideDistance[0] > 0.5f) {
                legBearing = guideDistance[1];
            }
        }
        double target = orientation.update(phoneHeading,
                hasFreshFix() ? gpsCourse : Double.NaN, legBearing);
        double delta = Math.abs(ChartBearing.normalize(target - bearing.degrees()));
        // Changes under 0.65° are ignored except in north-up mode, where any change is applied so
        // the chart returns exactly to north.
        if (!Double.isFinite(target) || delta == 0
                || orientation.mode() != ChartOrientation.Mode.NORTH && delta < 0.65) {
            return;
        }
        setRotationAngle(target);
        // The rotated view is redrawn at once; a new map frame is requested at most every 450 ms
        // unless the bearing has turned by more than 18°.
        postInvalidateOnAnimation();
        long now = SystemClock.elapsedRealtime();
        // A 5° turn 100 ms after the last frame only redraws the rotated frame; a turn past 18° or
        // 450 ms later also requests new map data.
        if (now - orientationFrameTime >= 450L
                || Math.abs(ChartBearing.normalize(target - lastFrameBearing)) > 18d) {
            orientationFrameTime = now;
            lastFrameBearing = target;
            changed();
        }
    }

    private void setRotationAngle(double degrees) {
        // Rotation moves the picked point on screen, so its listener is told, and the orientation
        // listener gets the new bearing.
        bearing.set(degrees);
        if (pickedPoint != null && cursorChanged != null) {
            cursorChanged.run();
        }
        if (orientationChanged != null) {
            orientationChanged.accept(bearing.degrees());
        }
    }

    /** Accepts a GPS fix unless it is invalid, older than the current one or already stale. */
    void setLocationFix(double longitude, double latitude, float horizontalAccuracy, long elapsedMillis) {
        // Coordinates outside the valid ranges, NaN or infinite, are dropped before any state
        // changes.
        if (!Double.isFinite(longitude) || !Double.isFinite(latitude)
                || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            return;
        }
        // A fix with a negative time, older than the current one, from the future or already 120 s
        // old is rejected.
        long staleness = SystemClock.elapsedRealtime() - elapsedMillis;
        if (elapsedMillis < 0L || elapsedMillis < fixElapsedMillis
                || staleness < 0L || staleness >= 120_000L) {
            return;
        }
        fixLon = longitude;
        fixLat = latitude;
        fixElapsedMillis = elapsedMillis;
        // Negative or non-finite accuracy becomes 0 for drawing.
        fixAccuracy = Float.isFinite(horizontalAccuracy) ? Math.max(0f, horizontalAccuracy) : 0f;
        if (trackReturn != null) {
            // The track follower gets 50 m when the fix has no usable accuracy, not the 0 used for
            // drawing.
            trackReturn.position(longitude, latitude,
                    Float.isFinite(horizontalAccuracy) ? fixAccuracy : 50d);
            if (trackReturn.hasTarget() && !trackReturn.finished()) {
                Location.distanceBetween(fixLat, fixLon, trackReturn.latitude(),
                        trackReturn.longitude(), guideDistance);
                // Unlike waypoint guidance, the leg bearing follows the current track target on
                // every fix.
                legBearing = guideDistance[1];
            }
        }
        removeCallbacks(fixExpired);
        // The timer fires when the fix turns 120 s old: a fix already 30 s old expires after 90
        // 000 ms.
        postDelayed(fixExpired, 120_000L - staleness);
        notifyGuidePosition();
    }

    double centerLongitude() {
        return longitude;
    }

    double centerLatitude() {
        // northing holds Mercator degrees, so the latitude is recovered through inverse().
        return inverse(northing);
    }

    /** Snapshot of the camera: centre on the Mercator axis, width and rotation. */
    @NonNull GpsViewTrip.Camera captureCamera() {
        // Stores the Mercator northing, not the latitude, so restoreCamera can set it back
        // unchanged.
        return new GpsViewTrip.Camera(longitude, northing, widthDegrees, bearing.degrees());
    }

    void restoreCamera(@NonNull GpsViewTrip.Camera camera) {
        // A running fling would move the restored camera away, so it is stopped first.
        fling.forceFinished(true);
        longitude = camera.lon;
        northing = camera.north;
        widthDegrees = camera.span;
        // Goes through setRotationAngle so cursor and orientation listeners follow the new
        // bearing.
        setRotationAngle(camera.rotation);
        changed();
    }

    void centerOn(double longitude, double latitude) {
        // Non-finite coordinates are ignored so they cannot reach the camera.
        if (!Double.isFinite(longitude) || !Double.isFinite(latitude)) {
            return;
        }
        fling.forceFinished(true);
        this.longitude = longitude;
        northing = project(latitude);
        changed();
    }

    /**
     * Runs from requestArea; turns the camera into at most one FrameRequest and sends its padded
     * bounds to onAreaChanged.
     */
    private void emitArea() {
        requestQueued = false;
        // Skipped before layout, while moving with a read or render busy, and while an overview
        // read is pending.
        if (!flatViewReady() || (moving() && (readInFlight || flatCache.isRendering()))
                || readInFlight && requestedFrame.overview) {
            return;
        }
        // In sample mode the whole atlas is requested once as an overview, unless that overview is
        // still rendering.
        boolean broadOverview = sampleHalfHeight > 0 && !flatCache.hasOverview();
        if (broadOverview && dataFrame != null && dataFrame.overview && flatCache.isRendering()) {
            return;
        }
        // Frame size comes from the bearing, so a rotated view asks for an area covering its
        // corners.
        int frameWidth = bearing.frameWidth(getWidth(), getHeight());
        int frameHeight = bearing.frameHeight(getWidth(), getHeight());
        double sourceSpan = widthDegrees * frameWidth / getWidth();
        // Caps the frame near 8 million pixels: 3000×2000 keeps budget 1, 4000×4000 gives about
        // 0.707.
        double budget = Math.min(1d, Math.sqrt(8_000_000d / frameWidth / frameHeight));
        FrameRequest next;
        if (broadOverview && !pendingArea && !moving()) {
            // Overview of the whole atlas, about 720 px along its longer side.
            double lonSpan = eastBound - westBound;
            double northSpan = northBound - southBound;
            // Longer side is 720 px: an atlas 2° wide and 1° of northing tall gives 360 px per
            // degree and a 720×360 frame.
            double scale = 720 / Math.max(lonSpan, northSpan);
            next = new FrameRequest((westBound + eastBound) / 2, (southBound + northBound) / 2,
                    lonSpan, Math.max(1, (int) Math.round(lonSpan * scale)),
                    Math.max(1, (int) Math.ceil(northSpan * scale)), .45f, true, false);
        } else if (moving()) {
            // While moving, a request is made only when the cache reports that its frame no longer
            // covers the view well enough.
            if (!flatCache.needsDetail(frameWidth, frameHeight, longitude, northing, sourceSpan)) {
                return;
            }
            // Covers 1.45 times the span at 70% of the budgeted pixels; with budget 1 that is
            // about 0.48 of full resolution, given to the renderer as the density factor.
            float scale = (float) (.70 * budget);
            next = new FrameRequest(longitude, northing, sourceSpan * 1.45,
                    Math.max(1, Math.round(frameWidth * scale)),
                    Math.max(1, Math.round(frameHeight * scale)), scale / 1.45f, false, true);
        } else if (pendingArea) {
            // Settled camera: the full frame at the budgeted resolution, after which the area is
            // clean.
            next = new FrameRequest(longitude, northing, sourceSpan,
                    Math.max(1, (int) Math.round(frameWidth * budget)),
                    Math.max(1, (int) Math.round(frameHeight * budget)), (float) budget, false, false);
            pendingArea = false;
        } else {
            return;
        }
        // A settled detail request supersedes the cache's older frames; moving and overview
        // requests do not.
        if (!moving() && !next.overview) {
            flatCache.supersede();
        }
        requestedFrame = next;
        readInFlight = true;
        cameraVersion++;
        // Pad the requested area by the SurveySupport radius, measured at the frame's latitude.
        double geoWest = next.span * .61d;
        double geoHeight = next.height * geoWest / next.width;
        // Cosine floor 0.08 avoids a near-zero scale close to the poles.
        double latitudeScale = Math.max(.08, Math.cos(Math.toRadians(inverse(next.north))));
        // Ground metres per frame pixel, multiplied by the longer side over 600 when larger: a
        // 1200 px frame counts double.
        double metresPerPixel = toMercator(next.span) * latitudeScale / next.width
                * Math.max(1d, Math.max(next.width, next.height) / 600d);
        // SurveySupport.radius is in metres and is converted back to degrees at the frame's
        // latitude.
        double safetyMargin = fromMercator(SurveySupport.radius((float) Math.max(2d, metresPerPixel))
                / latitudeScale);
        double extendedWest = geoWest + safetyMargin;
        double extendedHeight = geoHeight + safetyMargin;
        // Longitudes are clipped to ±180; the padded northings are turned back into latitudes.
        onAreaChanged.accept(new double[]{
                Math.max(-180, next.lon - extendedWest), inverse(next.north - extendedHeight),
                Math.min(180, next.lon + extendedWest), inverse(next.north + extendedHeight)
        });
    }

    private void queueArea(long delay, boolean replace) {
        // Without replace a posted request keeps its time, which throttles; with replace it is
        // posted again with the new delay, which debounces.
        if (requestQueued) {
            if (!replace) {
                return;
            }
            removeCallbacks(requestArea);
        }
        requestQueued = true;
        postDelayed(requestArea, delay);
    }

    /**
     * Common step after camera changes: keeps the camera in range, marks the area dirty and
     * schedules a request.
     */
    private void changed() {
        if (pickedPoint != null && cursorChanged != null) {
            cursorChanged.run();
        }
        // Longitude stays just inside ±180 and northing within ±178, the limit restoreViewport
        // accepts.
        longitude = Math.max(-179.99, Math.min(179.99, longitude));
        northing = Math.max(-178d, Math.min(178d, northing));
        pendingArea = true;
        postInvalidateOnAnimation();
        if (!flatViewReady()) {
            return;
        }
        // Settled changes wait 60 ms, with each new change resetting the wait; while moving, a
        // request is queued after 95 ms only if no read or render is busy.
        if (!moving()) {
            queueArea(60, true);
        } else if (!readInFlight && !flatCache.isRendering()) {
            queueArea(95, false);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the first layout refits the width, and never after restoreViewport.
        if (oldw == 0 && h > 0 && !restoredViewport) {
            // First layout: fit the initial width to the view's aspect ratio.
            if (sampleHalfHeight > 0) {
                // Keeps the visible northing height at most 1.8 times sampleHalfHeight, so the
                // view stays inside the nearer atlas edge.
                widthDegrees = Math.min(widthDegrees, sampleHalfHeight * 1.8 * w / h);
            } else {
                // Narrows the width for tall views: 1080×2340 px gives 1080 / 3744, about 0.29 of
                // the start width.
                widthDegrees *= Math.min(1d, w / (h * 1.6));
            }
        }
        changed();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached after its first layout would otherwise wait for another change before
        // requesting data.
        if (getWidth() > 0 && getHeight() > 0) {
            changed();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending callbacks and renders must not outlive the attached view.
        removeCallbacks(fixExpired);
        // Touch and fling state is reset because the up event of this gesture may never arrive.
        pendingRulerTap = false;
        touchDown = false;
        fling.forceFinished(true);
        removeCallbacks(requestArea);
        // Request state is cleared so the next attach starts a fresh read; the version change lets
        // a reader see that the old request is outdated.
        readInFlight = false;
        requestQueued = false;
        dataFrame = null;
        requestedFrame = null;
        cameraVersion++;
        flatCache.close();
        super.onDetachedFromWindow();
    }

    void setData(@NonNull FlatMapRenderer.Features loadedFeatures, @NonNull List<TileImage> loadedImages,
                 boolean loadedSatelliteFrame, @Nullable TileImage sourceRelief,
                 int sourceReliefOpacity, @Nullable TileImage sourceWater) {
        // Answer to the last request; the data is paired with requestedFrame, even if the camera
        // has moved since.
        readInFlight = false;
        dataFrame = requestedFrame;
        frameBands = loadedFeatures.bands;
        sections = loadedFeatures.sections;
        features = loadedFeatures.layers;
        waterMask = loadedFeatures.waterMask;
        textureTiles = loadedFeatures.textureTiles;
        images = loadedImages;
        waterTexture = sourceRelief;
        waterTextureOpacity = sourceReliefOpacity;
        waterBase = sourceWater;
        satelliteFrame = loadedSatelliteFrame;
        // Not rendered when detached or before layout; invalidateMapContent or a later answer
        // renders it then.
        if (dataFrame != null && flatViewReady()) {
            // Render the frame this data was requested for.
            renderFrame(dataFrame);
        }
    }

    /** A transient worker/cancel failure must not hold back later camera updates. */
    void areaReadFailed() {
        // Only the in-flight flag is cleared; pendingArea stays set, so the next change or frame
        // callback asks again.
        readInFlight = false;
    }

    void clearAtlas(double[] bounds) {
        // New atlas bounds in the same mixed units as the constructor uses.
        westBound = bounds[0];
        southBound = project(bounds[1]);
        eastBound = bounds[2];
        northBound = project(bounds[3]);
        // Half the atlas height in northing turns on the overview request for the new atlas.
        sampleHalfHeight = (northBound - southBound) / 2;
        sections = Collections.emptyList();
        flatCache.clearFrames();
        refreshArea();
    }

    void refreshArea() {
        // Drops loaded imagery, leaving the vector data for refreshFeatures.
        images = Collections.emptyList();
        textureTiles = Collections.emptyList();
        waterTexture = null;
        waterBase = null;
        refreshFeatures();
    }

    /** Drops the loaded frame and requests fresh data for the current camera. */
    void refreshFeatures() {
        // The version change marks a pending read as outdated, and clearing readInFlight lets a
        // new request go out at once.
        cameraVersion++;
        readInFlight = false;
        dataFrame = null;
        flatCache.supersede();
        flatCache.discardOverview();
        changed();
    }

    double metresPerPixel() {
        // No latitude correction: this is the scale in METRES_PER_DEGREE units, not ground metres.
        return widthDegrees * METRES_PER_DEGREE / Math.max(1, getWidth());
    }

    double[] visibleBounds() {
        // Half the degrees per pixel, so multiplying by the frame size gives half extents around
        // the centre.
        double scaleY = widthDegrees / (Math.max(1, getWidth()) * 2);
        double width = bearing.frameWidth(getWidth(), getHeight()) * scaleY;
        double height = bearing.frameHeight(getWidth(), getHeight()) * scaleY;
        // Returns [west, south, east, north] in degrees, enclosing the rotated view.
        return new double[]{longitude - width, inverse(northing - height),
                longitude + width, inverse(northing + height)};
    }

    double[] satelliteViewport() {
        // Without rotation the four bounds are enough; otherwise eight corner values follow them.
        if (bearing.degrees() == 0) {
            return visibleBounds();
        }
        // After the axis-aligned bounds come the four rotated screen corners as lon/lat pairs.
        double radiusX = getWidth() * .5;
        double radiusY = getHeight() * .5;
        double scale = widthDegrees / Math.max(1, getWidth());
        double[] bounds = Arrays.copyOf(visibleBounds(), 12);
        // Corners in order top-left, top-right, bottom-right, bottom-left of the screen, each as
        // longitude then latitude.
        for (int i = 0; i < 4; i++) {
            double x = i == 0 || i == 3 ? -radiusX : radiusX;
            double y = i < 2 ? -radiusY : radiusY;
            bounds[4 + i * 2] = longitude + bearing.mapX(x, y) * scale;
            bounds[5 + i * 2] = inverse(northing - bearing.mapY(x, y) * scale);
        }
        return bounds;
    }

    boolean isLayerVisible(@NonNull ChartAppearance.Layer layer) {
        return visible.contains(layer);
    }

    /**
     * The choice is saved and the map is re-rendered.
     */
    void setLayerVisible(@NonNull ChartAppearance.Layer layer, boolean shown) {
        if (shown) {
            visible.add(layer);
        } else {
            visible.remove(layer);
        }
        settings.edit().putBoolean("layer-" + layer.name(), shown).apply();
        invalidateMapContent();
    }

    int imageryOpacity() {
        return opacity;
    }

    void setImageryOpacity(int percent) {
        // No range check is made; the value is saved and the map re-rendered.
        opacity = percent;
        settings.edit().putInt("opacity", percent).apply();
        invalidateMapContent();
    }

    void zoom(double factor) {
        // Zooms about the view centre; factor above 1 zooms in.
        zoom(factor, getWidth() / 2f, getHeight() / 2f);
    }

    // Keeps the map point under the focus in place while the width changes.
    private void zoom(double factor, float focusX, float focusY) {
        // Keeps the map point under the focus in place while the width changes.
        if (getWidth() == 0) {
            return;
        }
        double oldScale = widthDegrees / getWidth();
        // Width 0.02 at factor 2 becomes 0.01, within the 0.0004 to 8 clamp.
        widthDegrees = Math.max(0.0004, Math.min(8, widthDegrees / factor));
        double shift = oldScale - widthDegrees / getWidth();
        double px = focusX - getWidth() / 2d;
        double py = focusY - getHeight() / 2d;
        // With a 1000 px view and that halving, shift is 1e-5; if mapX of the focus offset is 200
        // px, the centre moves 0.002° toward the focus, which keeps the focus longitude unchanged.
        longitude += bearing.mapX(px, py) * shift;
        northing -= bearing.mapY(px, py) * shift;
        changed();
    }

    private void shift(float x, float y) {
        // Moves the camera by a screen offset in pixels; positive x moves the view to the right.
        if (getWidth() == 0) {
            return;
        }
        double scale = widthDegrees / getWidth();
        longitude += bearing.mapX(x, y) * scale;
        northing -= bearing.mapY(x, y) * scale;
        changed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A new touch stops a fling and starts a fresh gesture.
        if (action == MotionEvent.ACTION_DOWN) {
            fling.forceFinished(true);
            touchDown = true;
            multiTouchGesture = false;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger removes the picked point and marks the gesture as two-finger.
            clearCursor();
            multiTouchGesture = true;
            // Start tracking a finger pair unless one is already tracked.
            if (firstFinger < 0) {
                startPair(event, -1);
            }
        } else if (action == MotionEvent.ACTION_MOVE && firstFinger >= 0) {
            movePair(event);
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // Lifting one of the tracked fingers re-pairs the rest, leaving out the lifted
            // pointer's index.
            int lifted = event.getPointerId(event.getActionIndex());
            if (lifted == firstFinger || lifted == secondFinger) {
                startPair(event, event.getActionIndex());
            }
        }
        // The detectors run before the release handling below, so a fling started on this release
        // is already running there.
        pinch.onTouchEvent(event);
        pan.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            firstFinger = secondFinger = -1;
            touchDown = false;
            // A manual rotation made with two fingers is saved once the gesture ends.
            if (multiTouchGesture && orientation.mode() == ChartOrientation.Mode.MANUAL) {
                persistOrientation();
            }
            // Without a fling the area is requested at once; otherwise computeScroll requests it
            // when the fling ends.
            if (pendingArea && fling.isFinished()) {
                queueArea(0, true);
            }
        }
        return true;
    }

    /**
     * Pairs the first two pointers not at index ignored; with fewer than two, no pair is tracked.
     */
    private void startPair(MotionEvent event, int ignored) {
        secondFinger = firstFinger = -1;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == ignored) {
                continue;
            }
            if (firstFinger >= 0) {
                secondFinger = event.getPointerId(i);
                break;
            }
            firstFinger = event.getPointerId(i);
        }
        if (secondFinger < 0) {
            firstFinger = -1;
            return;
        }
        // Zero span makes the next movePair take a baseline without moving the map.
        fingerSpan = 0;
        angleTravel = 0;
        twisting = false;
        movePair(event);
    }

    /**
     * Applies the change between the previous and current finger pair as pan, zoom and, after a
     * twist threshold, rotation.
     */
    private void movePair(MotionEvent event) {
        int first = event.findPointerIndex(firstFinger);
        int second = event.findPointerIndex(secondFinger);
        if (first < 0 || second < 0 || getWidth() == 0) {
            return;
        }
        double firstX = event.getX(first);
        double firstY = event.getY(first);
        double secondX = event.getX(second);
        double secondY = event.getY(second);
        double deltaX = secondX - firstX;
        double deltaY = secondY - firstY;
        double span = Math.hypot(deltaX, deltaY);
        double angle = Math.toDegrees(Math.atan2(deltaY, deltaX));
        double focusX = (firstX + secondX - getWidth()) / 2d;
        double focusY = (firstY + secondY - getHeight()) / 2d;
        // Fingers very close together give noisy angles; they neither rotate nor zoom the map.
        if (span < 12 * density || fingerSpan < 12 * density) {
            fingerAngle = angle;
            fingerSpan = span;
            fingerX = focusX;
            fingerY = focusY;
            angleTravel = 0;
            twisting = false;
            return;
        }
        double scale = widthDegrees / getWidth();
        // Map point under the previous midpoint, taken with the bearing before any rotation.
        double anchoredX = longitude + bearing.mapX(fingerX, fingerY) * scale;
        double anchoredY = northing - bearing.mapY(fingerX, fingerY) * scale;
        // normalize keeps a step across ±180 small instead of nearly a full turn.
        double twist = ChartBearing.normalize(angle - fingerAngle);
        angleTravel += twist;
        if (!twisting && Math.abs(angleTravel) >= 4) {
            // Once the twist passes 4°, the whole accumulated angle is applied at once.
            twisting = true;
            twist = angleTravel;
        }
        if (twisting && twist != 0) {
            // Turning the map by hand switches to manual orientation at the new angle.
            orientation.select(ChartOrientation.Mode.MANUAL, bearing.degrees() + twist);
            setRotationAngle(bearing.degrees() + twist);
        }
        // The map point under the previous finger midpoint moves to the new midpoint.
        widthDegrees = Math.max(0.0004, Math.min(8, widthDegrees * fingerSpan / span));
        double updatedScale = widthDegrees / getWidth();
        // Uses the new bearing and scale, so the rotation pivots about the finger midpoint.
        longitude = anchoredX - bearing.mapX(focusX, focusY) * updatedScale;
        northing = anchoredY + bearing.mapY(focusX, focusY) * updatedScale;
        fingerAngle = angle;
        fingerSpan = span;
        fingerX = focusX;
        fingerY = focusY;
        changed();
    }

    @Override
    public void computeScroll() {
        // Called during drawing; it advances the fling and passes its movement to shift.
        if (!fling.computeScrollOffset()) {
            return;
        }
        int x = fling.getCurrX();
        int y = fling.getCurrY();
        // Moves only on a change, as shift triggers another request cycle.
        if (x != lastFlingX || y != lastFlingY) {
            shift(x - lastFlingX, y - lastFlingY);
        }
        lastFlingX = x;
        lastFlingY = y;
        if (!fling.isFinished()) {
            postInvalidateOnAnimation();
        } else if (pendingArea) {
            queueArea(0, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys stop a running fling so it does not fight the key movement.
        fling.forceFinished(true);
        switch (keyCode) {
            case KeyEvent.KEYCODE_MINUS:
                zoom(1 / 1.5);
                return true;
            case KeyEvent.KEYCODE_PLUS:
                zoom(1.5);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Arrow keys pan by a fifth of the view.
                shift(-getWidth() / 5f, 0);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                shift(getWidth() / 5f, 0);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                shift(0, -getHeight() / 5f);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                shift(0, getHeight() / 5f);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // Map content is drawn on a canvas rotated by the bearing; overlays after restore project
        // their own points with the rotation.
        super.onDraw(canvas);
        if (wind != null && wind.windShown()) {
            // The wind overlay follows the chart's camera, so it is redrawn with it.
            wind.invalidate();
        }
        canvas.drawColor(FlatMapRenderer.NEUTRAL_GROUND);
        canvas.save();
        canvas.rotate(bearing.degrees(), getWidth() * .5f, getHeight() * .5f);

        // Imagery tiles are drawn only for satellite frames.
        if (satelliteFrame) {
            for (TileImage image : images) {
                photoRect.set(photoX(fromMercator(image.west)), photoNorth(fromMercator(image.north)),
                        photoX(fromMercator(image.east)), photoNorth(fromMercator(image.south)));
                canvas.drawBitmap(image.bitmap, null, photoRect, photoInk);
            }
        }
        if (vectorBase != null) {
            vectorBase.draw(canvas, photoX, photoY, density, metresPerPixel(), false);
        }

        // FlatMapCache draws the rendered frame scaled to the current camera.
        flatCache.draw(canvas, getWidth(), getHeight(), longitude, northing, widthDegrees,
                bearing.frameWidth(getWidth(), getHeight()),
                bearing.frameHeight(getWidth(), getHeight()));
        canvas.restore();
        if (rangeRingsShown) {
            boolean gps = Double.isFinite(fixLon);
            // The GPS origin is moved by whole turns to the copy nearest the camera: fix at -179.5
            // with the camera at 179.8 gives origin 180.5.
            double originLon = gps
                    ? fixLon + Math.rint((longitude - fixLon) / 360) * 360
                    : longitude;
            double originLat = gps ? fixLat : centerLatitude();
            // Without GPS the rings centre on the crosshair; with an old fix a status shows that
            // the position is the last known one.
            String status = !gps ? "От перекрестия · нет GPS"
                    : hasFreshFix() ? null : "Последняя позиция GPS";
            rangeRings.draw(canvas, getWidth(), getHeight(), density, originLon, originLat,
                    groundMetresPerPixel(originLat), bearing.degrees(), status, this::projectOnScreen);
        }
        // Guidance lines need a fresh fix; a stale position draws no guide line.
        if (following != null && hasFreshFix()) {
            drawGuide(canvas, following.lon, following.lat);
        }
        if (marks != null) {
            marks.draw(canvas, this::projectOnScreen, visibleBounds(), density);
        }
        if (trackReturn != null && marks != null) {
            marks.highlightTrack(canvas, this::projectOnScreen, visibleBounds(), density,
                    trackReturn.track);
            if (trackReturn.hasTarget() && !trackReturn.finished() && hasFreshFix()) {
                drawGuide(canvas, trackReturn.longitude(), trackReturn.latitude());
            }
        }
        if (Double.isFinite(fixLon)) {
            drawLocationFix(canvas);
            // drawLocationFix leaves the fix position in screenPoint for drawHeading.
            if (hasFreshFix() && Float.isFinite(phoneHeading)) {
                drawHeading(canvas, screenPoint[0], screenPoint[1]);
            }
        }
        if (rulerActive) {
            drawRuler(canvas);
        }
        // In ruler mode the crosshair shows only with keyboard focus outside touch mode.
        if (!rulerActive || hasFocus() && !isInTouchMode()) {
            // In ruler mode the crosshair is only needed for keyboard use.
            drawCrosshair(canvas);
        }
    }

    private float photoX(double lon) {
        // Unrotated screen x for a longitude, for drawing on the rotated canvas.
        return (float) (getWidth() * .5 + (lon - longitude) * getWidth() / widthDegrees);
    }

    private float photoNorth(double pixelNorth) {
        // Takes a Mercator northing, not a latitude; photoY converts with project first.
        return (float) (getHeight() * .5 + (northing - pixelNorth) * getWidth() / widthDegrees);
    }

    /**
     * Screen point for a longitude and latitude, rotation included; used for overlays drawn after
     * the canvas is restored.
     */
    private void projectOnScreen(double sourceLon, double sourceLat, float[] out) {
        double scale = getWidth() / widthDegrees;
        double px = (sourceLon - longitude) * scale;
        double py = (northing - project(sourceLat)) * scale;
        out[0] = (float) (getWidth() * .5 + bearing.screenX(px, py));
        out[1] = (float) (getHeight() * .5 + bearing.screenY(px, py));
    }

    /** Current chart rotation in degrees, for overlays drawn over the chart. */
    float windBearing() {
        return bearing.degrees();
    }

    void mapCoordinate(float x, float y, double[] output) {
        // Inverse of projectOnScreen; the max(1, …) guard avoids dividing by zero before layout.
        double scale = widthDegrees / Math.max(1, getWidth());
        double px = x - getWidth() * .5d;
        double py = y - getHeight() * .5d;
        output[0] = longitude + bearing.mapX(px, py) * scale;
        output[1] = inverse(northing - bearing.mapY(px, py) * scale);
    }

    /** Long-pressed point with its longitude normalised, or the view centre when there is none. */
    @NonNull double[] waypointCursor() {
        // Without a picked point the view centre is returned.
        if (pickedPoint == null) {
            return new double[]{centerLongitude(), centerLatitude()};
        }
        // Wraps the longitude into [-180, 180): 190 becomes 730 % 360 - 180, that is -170.
        return new double[]{(pickedPoint[0] + 540) % 360 - 180, pickedPoint[1]};
    }

    /** @return false when there is no long-pressed point to project. */
    boolean cursorOnScreen(float[] output) {
        // Writes the screen position of the picked point to output.
        if (pickedPoint == null) {
            return false;
        }
        projectOnScreen(pickedPoint[0], pickedPoint[1], output);
        return true;
    }

    void clearCursor() {
        // Listeners run only when a point was actually removed.
        if (pickedPoint == null) {
            return;
        }
        pickedPoint = null;
        if (cursorChanged != null) {
            cursorChanged.run();
        }
        invalidate();
    }

    private void drawGuide(Canvas canvas, double targetLon, double targetLat) {
        projectOnScreen(fixLon, fixLat, screenPoint);
        // The target is moved by whole turns to the copy nearest the fix, so the line never
        // crosses the whole world.
        projectOnScreen(targetLon + Math.rint((fixLon - targetLon) / 360) * 360, targetLat,
                destination);
        // A wider stroke under a narrower one in a second colour, so the line stays visible over
        // any chart colour.
        guideInk.setStrokeCap(Paint.Cap.ROUND);
        guideInk.setColor(0xFFFAF8F1);
        guideInk.setStrokeWidth(5 * density);
        canvas.drawLine(screenPoint[0], screenPoint[1], destination[0], destination[1], guideInk);
        guideInk.setColor(0xFF8D2672);
        guideInk.setStrokeWidth(2.5f * density);
        canvas.drawLine(screenPoint[0], screenPoint[1], destination[0], destination[1], guideInk);
    }

    private void drawLocationFix(Canvas canvas) {
        projectOnScreen(fixLon, fixLat, screenPoint);
        float destX = screenPoint[0];
        float destY = screenPoint[1];
        // Accuracy in pixels uses ground metres per pixel at the fix latitude: 20 m at 2 units per
        // pixel and 60° gives 20 px.
        float accuracy = (float) (fixAccuracy
                / Math.max(.01, metresPerPixel() * Math.cos(Math.toRadians(fixLat))));
        overlayInk.setStyle(Paint.Style.FILL);
        // The accuracy circle is drawn only when it is larger than the 7 dp dot.
        if (accuracy > 7 * density) {
            overlayInk.setColor(0x292D87BA);
            canvas.drawCircle(destX, destY, accuracy, overlayInk);
        }
        overlayInk.setColor(Color.WHITE);
        canvas.drawCircle(destX, destY, 7 * density, overlayInk);
        overlayInk.setColor(0xFF197EAC);
        canvas.drawCircle(destX, destY, 5 * density, overlayInk);
    }

    private void drawHeading(Canvas canvas, float x, float y) {
        canvas.save();
        canvas.translate(x, y);
        // Scaling by density lets the arrow path be given in dp.
        canvas.scale(density, density);
        // The heading is relative to north, so the chart rotation is added to point the arrow
        // correctly on screen.
        canvas.rotate(phoneHeading + bearing.degrees());
        headingArrow.rewind();
        headingArrow.moveTo(0, -13);
        headingArrow.lineTo(8, 10);
        headingArrow.lineTo(0, 6);
        headingArrow.lineTo(-8, 10);
        headingArrow.close();
        overlayInk.setStrokeJoin(Paint.Join.ROUND);
        // Stroke then fill leaves an outline of the stroke colour around the arrow.
        overlayInk.setStyle(Paint.Style.STROKE);
        overlayInk.setStrokeWidth(3.2f);
        overlayInk.setColor(UiColors.NAVY);
        canvas.drawPath(headingArrow, overlayInk);
        overlayInk.setStyle(Paint.Style.FILL);
        overlayInk.setColor(Color.WHITE);
        canvas.drawPath(headingArrow, overlayInk);
        canvas.restore();
    }

    private void drawRuler(Canvas canvas) {
        // Draws the measured line through all ruler vertices, then a dot for each.
        int count = ruler.count();
        if (count == 0) {
            return;
        }
        rulerLine.rewind();
        MapRuler.Vertex first = ruler.at(0);
        projectOnScreen(first.lon, first.lat, screenPoint);
        rulerLine.moveTo(screenPoint[0], screenPoint[1]);
        MapRuler.Vertex previous = first;
        for (int i = 1; i < count; i++) {
            MapRuler.Vertex current = ruler.at(i);
            // A step over 180° of longitude crosses the antimeridian and is drawn as two pieces.
            if (Math.abs(current.lon - previous.lon) > 180) {
                // Break the path at the antimeridian so Android cannot stroke an impossible wrap.
                double wrap = Math.copySign(360, previous.lon - current.lon);
                projectOnScreen(current.lon + wrap, current.lat, screenPoint);
                rulerLine.lineTo(screenPoint[0], screenPoint[1]);
                projectOnScreen(previous.lon - wrap, previous.lat, screenPoint);
                rulerLine.moveTo(screenPoint[0], screenPoint[1]);
            }
            projectOnScreen(current.lon, current.lat, screenPoint);
            rulerLine.lineTo(screenPoint[0], screenPoint[1]);
            previous = current;
        }
        rulerInk.setStyle(Paint.Style.STROKE);
        rulerInk.setStrokeJoin(Paint.Join.ROUND);
        rulerInk.setColor(0xFFFAF8F2);
        rulerInk.setStrokeWidth(5 * density);
        canvas.drawPath(rulerLine, rulerInk);
        rulerInk.setColor(0xFF773286);
        rulerInk.setStrokeWidth(2.5f * density);
        canvas.drawPath(rulerLine, rulerInk);
        rulerInk.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count; i++) {
            MapRuler.Vertex vertex = ruler.at(i);
            projectOnScreen(vertex.lon, vertex.lat, screenPoint);
            float x = screenPoint[0];
            float y = screenPoint[1];
            // End points are drawn larger than inner vertices.
            float size = (i == 0 || i == count - 1 ? 5.5f : 4f) * density;
            rulerInk.setColor(0xFFFAF8F2);
            canvas.drawCircle(x, y, size + 2 * density, rulerInk);
            rulerInk.setColor(0xFF773286);
            canvas.drawCircle(x, y, size, rulerInk);
            if (i == 0) {
                rulerInk.setColor(0xFFFAF8F2);
                canvas.drawCircle(x, y, 2 * density, rulerInk);
                // With a single point a start label is drawn, outlined by the preceding colour and
                // then filled.
                if (count == 1) {
                    rulerInk.setTextSize(13 * density);
                    rulerInk.setStyle(Paint.Style.STROKE);
                    rulerInk.setStrokeWidth(3 * density);
                    canvas.drawText("Начало", x + 9 * density, y - 8 * density, rulerInk);
                    rulerInk.setStyle(Paint.Style.FILL);
                    rulerInk.setColor(0xFF773286);
                    canvas.drawText("Начало", x + 9 * density, y - 8 * density, rulerInk);
                }
            }
        }
    }

    private void drawCrosshair(Canvas canvas) {
        // Centred on the view, or on the picked point when it is on screen.
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        if (cursorOnScreen(screenPoint)) {
            x = screenPoint[0];
            y = screenPoint[1];
        }
        float gap = 4.5f * density;
        // A gap of 4.5 dp leaves the exact point uncovered.
        float arm = (toolsShown ? 14 : 12) * density;
        crossArms.rewind();
        crossArms.moveTo(x - arm, y);
        crossArms.lineTo(x - gap, y);
        crossArms.moveTo(x + gap, y);
        crossArms.lineTo(x + arm, y);
        crossArms.moveTo(x, y - arm);
        crossArms.lineTo(x, y - gap);
        crossArms.moveTo(x, y + gap);
        crossArms.lineTo(x, y + arm);
        overlayInk.setStyle(Paint.Style.STROKE);
        overlayInk.setStrokeCap(Paint.Cap.ROUND);
        overlayInk.setStrokeWidth(4.1f * density);
        overlayInk.setColor(0xFF152426);
        canvas.drawPath(crossArms, overlayInk);
        overlayInk.setStrokeWidth(1.8f * density);
        overlayInk.setColor(0xFFFFFCF2);
        canvas.drawPath(crossArms, overlayInk);
        // overlayInk is shared with other drawing, so the cap is reset to its default.
        overlayInk.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * Ground metres per screen pixel along the parallel at drawLatitude.
     */
    private double groundMetresPerPixel(double drawLatitude) {
        double radians = Math.toRadians(drawLatitude);
        double sine = Math.sin(radians);
        // Local east-west scale on the WGS84 ellipsoid at the given latitude.
        double earth = 6_378_137d / Math.sqrt(1 - 0.00669437999014 * sine * sine);
        return Math.toRadians(widthDegrees) * earth * Math.cos(radians)
                / Math.max(1, getWidth());
    }

    /**
     * Mercator northing in degrees: 0° gives 0 and 45° about 50.5; latitude is clamped to ±89.5 so
     * the poles stay finite.
     */
    static double project(double lat) {
        return Math.toDegrees(Math.log(Math.tan(Math.PI / 4
                + Math.toRadians(Math.max(-89.5, Math.min(89.5, lat))) / 2)));
    }

    static double inverse(double northing) {
        // Inverse of project for northings within its clamp.
        return Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(northing)))
                - Math.PI / 2);
    }

    static double toMercator(double lonDegrees) {
        // Scales degrees by METRES_PER_DEGREE, without a latitude term.
        return lonDegrees * METRES_PER_DEGREE;
    }

    static double fromMercator(double metres) {
        return metres / METRES_PER_DEGREE;
    }

    static int depthColor(ChartAppearance.Palette palette, double depth, Integer sourceWater) {
        // CHART uses the water colour supplied by the data when present, otherwise the reference
        // scale; unlisted palettes use the blue scale.
        switch (palette) {
            case CHART:
                return sourceWater == null ? ChartAppearance.reference(depth) : sourceWater;
            case REFERENCE:
                return ChartAppearance.reference(depth);
            case REFERENCE_CYAN:
                return ChartAppearance.referenceCyan(depth);
            case AMBER:
                return ChartAppearance.amber(depth);
            case NIGHT:
                return ChartAppearance.night(depth);
            default:
                return ChartAppearance.blue(depth);
        }
    }

    /** Checks, or with claim set marks, the cells of a 20×15 label grid that a rectangle covers. */
    static boolean labelSpace(boolean[] grid, int columns, float scale, float left, float top,
                              float right, float bottom, boolean claim) {
        // Cells are 20×15 times scale: with scale 2, a rectangle from x 50 to 130 covers columns 1
        // to 3.
        float dx = 20 * scale;
        int x0 = Math.max(0, (int) (left / dx));
        int x1 = Math.min(columns - 1, (int) (right / dx));
        float dy = 15 * scale;
        int y0 = Math.max(0, (int) (top / dy));
        // Row count is the grid length over columns; the rectangle is clipped to the grid.
        int y1 = Math.min(grid.length / columns - 1, (int) (bottom / dy));
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                // Claiming marks every covered cell and returns true; a check stops with false at
                // the first taken cell.
                if (claim) {
                    grid[y * columns + x] = true;
                } else if (grid[y * columns + x]) {
                    return false;
                }
            }
        }
        return true;
    }
}
