/*
 * Draws a wind layer over a ChartView: a translucent wash coloured by wind speed and animated
 * streaks that move downwind, plus a status bar and two dialogs. WindForecast supplies forecast
 * points as JSON. select keeps, for each point, the entry for the chosen hour in a map keyed by
 * level and coordinates. On each draw, layoutField resamples that map over a grid of screen cells
 * if the camera or size changed, and every streak reads its speed and direction from that grid.
 * The enabled flag and hour offset persist in shared preferences, and attachment and window
 * visibility start or stop a one-minute refresh loop.
 */
package ru.calveria.cartography;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Wind on the map: a speed tint plus drifting streaks. */
final class WindOverlay extends View {
    /** Thresholds of the {@link #COLOR} scale, in metres per second. */
    private static final int[] SPEED = { 0, 3, 5, 10, 15, 20, 30 };
    /** Colours of the speed scale, one per {@link #SPEED} threshold. */
    static final int[] COLOR = {
        0xFF5496DF, 0xFF46C1CF, 0xFF67BF6B, 0xFFEFA641, 0xFFE25142,
        0xFFC23560, 0xFF9657B4,
    };
    /**
     * Used for the dialog caption and the details time, with Russian month names in the device's
     * time zone.
     */
    private static final DateTimeFormatter TIME =
        DateTimeFormatter.ofPattern("d MMMM, HH:mm", new Locale("ru", "RU"))
            .withZone(ZoneId.systemDefault());
    /**
     * Used in the bar label only when a future hour is selected.
     */
    private static final DateTimeFormatter CLOCK =
        DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());
    private final Activity activity;
    private final ChartView chart;
    private final SharedPreferences prefs;
    /**
     * Supplies the stored forecast points and is handed select as its callback.
     */
    private final WindForecast field;
    final WindBar bar;
    private final float dp;
    private final Paint trailInk = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stations of the selected hour, keyed by WindForecast.key and rebuilt from scratch by select.
     */
    private final HashMap<String, Station> locations = new HashMap<>();
    private final Random random = new Random();
    private final Paint tintPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF tintBounds = new RectF();
    /**
     * Reused output buffer for chart.mapCoordinate, so sampling a grid allocates no arrays per
     * cell.
     */
    private final double[] geo = new double[2];
    private final ArrayList<Streak> streaks = new ArrayList<>();
    private boolean enabled;
    // The tint is one pixel per sampled cell, stretched over the whole view.
    private Bitmap tint;
    /**
     * Row-major grid of sampleColumns by sampleRows cells, null where no station matched.
     */
    private Station[] fieldSamples;
    /**
     * These hold what was last sent to the bar, so the label is rebuilt only when one of them
     * changes.
     */
    private Station displayedCenter;
    private long displayedHour = -1, hour = -1;
    private int sampleColumns, sampleRows, offset;
    private boolean fieldHasWind, displayedLoading;
    /**
     * NaN is the "relayout" marker: NaN never equals a real longitude, so the comparison in
     * layoutField fails and the field is rebuilt.
     */
    private double lastLon = Double.NaN, lastLat, lastSpan;
    private float lastBearing;
    /**
     * The size the streaks were created for, kept apart from lastWidth so that camera moves keep
     * the streaks and only a size change recreates them.
     */
    private int lastWidth, lastHeight, flowWidth, flowHeight;
    /** Run whenever the wind layer is shown or hidden. */
    Runnable visibilityChanged;

    WindOverlay(Activity activity, ChartView chart) {
        super(activity);
        this.activity = activity;
        this.chart = chart;
        dp = getResources().getDisplayMetrics().density;
        // Each streak fades towards its tail.
        trailInk.setShader(new LinearGradient(-1, 0, 0, 0,
            new int[] { 0x00FFFFFF, 0x55FFFFFF, 0xEEFFFFFF, 0xFFFFFFFF },
            new float[] { 0f, 0.44f, 0.85f, 1f },
            Shader.TileMode.CLAMP));
        prefs = activity.getSharedPreferences("weather-v1", Activity.MODE_PRIVATE);
        field = new WindForecast(activity.getSharedPreferences("forecast-cells-v2", Activity.MODE_PRIVATE), this::select);
        bar = new WindBar(activity, this);
        setClickable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); // canvas-only
        // A stored value outside 0 to 48 is clamped to the slider's range.
        offset = Math.max(0, Math.min(48, prefs.getInt("hours-ahead", 0)));
        // Applies the saved state without writing it back, unlike setWind.
        applyWind(prefs.getBoolean("enabled", false));
    }

    /** True while the layer is saved active, even before its first frame arrives. */
    boolean windShown() { return enabled; }

    /**
     * Saves the choice first, so it survives a restart, then applies it.
     */
    void setWind(boolean on) {
        prefs.edit().putBoolean("enabled", on).apply();
        applyWind(on);
    }

    /** Shows or hides the layer and its bar, and starts or stops the forecast updates. */
    private void applyWind(boolean on) {
        enabled = on;
        setVisibility(on ? View.VISIBLE : View.GONE);
        bar.setVisibility(on ? View.VISIBLE : View.GONE); // also lifts its slot out of the stack, so no gap is left
        if (visibilityChanged != null) visibilityChanged.run();
        // Force the field to be laid out again.
        lastLon = Double.NaN;
        // With no previous frame time, the first frame after showing moves the streaks by zero,
        // not by the time spent hidden.
        lastFrameMillis = 0;
        // When not yet attached, onAttachedToWindow starts the updates later.
        if (on && isAttachedToWindow()) resumeForecast();
        else { removeCallbacks(refresh); field.stop(); }
    }

    /**
     * All three are needed: enabled, attached and a visible window.
     */
    private boolean active() {
        return enabled && isAttachedToWindow() && getWindowVisibility() == VISIBLE;
    }

    private void resumeForecast() {
        // Several paths call this, so removing the pending post first keeps at most one refresh
        // queued.
        removeCallbacks(refresh);
        if (!active()) return;
        field.camera(chart);
        field.refresh();
        select();
        // Reposts itself, so while active the camera is pushed and select rerun every 60 seconds.
        postDelayed(refresh, 60_000);
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (field == null) return; // the superclass may report early attachment before the owner's fields are assigned
        if (visibility == VISIBLE) resumeForecast();
        else { removeCallbacks(refresh); field.stop(); lastLon = Double.NaN; }
    }

    private final Runnable refresh = new Runnable() {
        @Override public void run() { resumeForecast(); }
    };

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resumeForecast();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(refresh);
        field.stop();
        super.onDetachedFromWindow();
    }

    int offset() { return offset; }

    /** Changes the forecast hour and redraws the field. */
    void setOffset(int hours) {
        offset = Math.max(0, Math.min(48, hours));
        prefs.edit().putInt("hours-ahead", offset).apply();
        select();
    }

    /**
     * Whole hours since the epoch plus the offset. For example, at 10:40 UTC with offset 3 this is
     * the index of 13:00 UTC, and select compares entries against this index times 3600 in epoch
     * seconds.
     */
    private long forecastHour() { return System.currentTimeMillis() / 3_600_000L + offset; }

    /** Picks, for each stored grid point, the forecast of the selected hour, and skips data older than two days. */
    private void select() {
        // Cleared first so stations of the previous hour don't linger where the new hour has no
        // entry.
        locations.clear();
        hour = forecastHour();
        lastLon = Double.NaN; // Forces the field to be laid out again.
        long seconds = System.currentTimeMillis() / 1000;
        for (JSONObject point : field.points()) {
            // A malformed point throws and is dropped alone; the others are still read.
            try {
                if (seconds - point.getLong("updated") > 48 * 3_600) continue; // Older than two days; do not keep showing it as current.
                JSONArray hours = point.getJSONArray("hours");
                for (int j = 0; j < hours.length(); j++) {
                    JSONArray h = hours.getJSONArray(j);
                    long valid = h.getLong(0);
                    if (valid > hour * 3_600) break;            // List is sorted; later entries are beyond the selected hour.
                    if (valid == hour * 3_600) {
                        // Only an exact hour match is kept, so a point with no entry for this hour
                        // leaves its cells untinted.
                        Station point2 = new Station(point, h);
                        // Points with the same key overwrite one another, and the one read last is
                        // kept.
                        locations.put(WindForecast.key(field.level, point2.lon, point2.lat), point2);
                        break;
                    }
                }
            } catch (JSONException ignored) {}
        }
        invalidate();
    }

    /** Interpolates the opaque scale colour for a speed in metres per second. */
    static int speedColor(double speed) {
        // Finds the first threshold above the speed and blends linearly from the one below. For 4
        // m/s the interval is 3 to 5, so t = 0.5 and each channel lies halfway between COLOR[1]
        // and COLOR[2].
        for (int interval = 1; interval < SPEED.length; interval++) {
            if (speed < SPEED[interval]) {
                int lo = interval - 1;
                double t = (speed - SPEED[lo]) / (SPEED[interval] - SPEED[lo]);
                int out = 0xFF000000;
                // Shifts 0, 8 and 16 pick the blue, green and red bytes, while alpha stays opaque
                // from the seed above.
                for (int c = 0; c <= 16; c += 8)
                    out |= (int) Math.round(((COLOR[lo] >> c) & 0xFF) + (((COLOR[interval] >> c) & 0xFF) - ((COLOR[lo] >> c) & 0xFF)) * t) << c;
                return out;
            }
        }
        // Speeds of 30 and above fall through to here, and so does NaN, since every comparison
        // with it is false.
        return COLOR[COLOR.length - 1];
    }

    private Station nearest(double lon, double lat) {
        // An exact key lookup, returning null when no station is stored under that key.
        return locations.get(WindForecast.key(field.level, lon, lat));
    }

    /** Recomputes the tint when the camera moved and recreates the drifting streaks when the view size changed. */
    private void layoutField() {
        double lon = chart.centerLongitude(), lat = chart.centerLatitude();
        double span = chart.metresPerPixel();
        float rotation = chart.windBearing();
        if (lon == lastLon && lat == lastLat && span == lastSpan && rotation == lastBearing
            && lastWidth == getWidth() && lastHeight == getHeight()) return;
        lastLon = lon; lastLat = lat; lastSpan = span; lastBearing = rotation;
        lastWidth = getWidth(); lastHeight = getHeight();
        // The new camera is passed to the forecast only while the layer is active.
        if (active()) field.camera(chart);
        // One cell per 48 dp plus one, at least two. For a 1080-pixel width at density 3 this
        // gives ceil(7.5) + 1 = 9 columns.
        int columns = Math.max(2, (int) Math.ceil(lastWidth / (dp * 48.f)) + 1);
        int rows = Math.max(2, (int) Math.ceil(lastHeight / (dp * 48.f)) + 1);
        // The bitmap is reused while the grid size stays the same.
        if (tint == null || tint.getWidth() != columns || tint.getHeight() != rows)
            tint = Bitmap.createBitmap(columns, rows, Bitmap.Config.ARGB_8888);
        // Each cell is sampled at its screen centre and looked up in geographic space.
        int[] pixels = new int[columns * rows];
        sampleColumns = columns; sampleRows = rows;
        fieldSamples = new Station[columns * rows]; fieldHasWind = false;
        for (int y = 0; y < rows; y++) for (int x = 0; x < columns; x++) {
            // The screen centre of each cell is converted to longitude and latitude in geo.
            chart.mapCoordinate((x + .5f) * lastWidth / columns, (y + .5f) * lastHeight / rows, geo);
            Station point = nearest(geo[0], geo[1]);
            Station colored = fieldSamples[y * columns + x] = point;
            if (colored != null) {
                // The speed colour keeps its RGB but gets alpha 0x24, so the wash is faint, and
                // cells with no station stay fully transparent.
                pixels[y * columns + x] = speedColor(colored.speed) & 0x00FFFFFF | 0x24000000;
                // Animation is kept running only if at least one sampled cell has wind.
                if (colored.speed > 0) fieldHasWind = true;
            }
        }
        tint.setPixels(pixels, 0, columns, 0, 0, columns, rows);
        tintBounds.set(0, 0, lastWidth, lastHeight);
        if (flowWidth != lastWidth || flowHeight != lastHeight) {
            flowWidth = lastWidth; flowHeight = lastHeight;
            streaks.clear();
            lastFrameMillis = 0;
            // About one streak per 36 by 36 dp, since 1296 is 36 squared. A 360 by 640 dp view
            // gives 230400 / 1296 ≈ 178 streaks, capped at 600.
            int count = Math.min(600, Math.round(lastWidth / dp * (lastHeight / dp) / 1296f));
            for (int i = 0; i < count; i++) streaks.add(new Streak(random, lastWidth, lastHeight));
        }
    }

    private Station sampleAt(float x, float y) {
        // Maps a screen position to its grid cell proportionally and clamps it, so streaks on or
        // past an edge read the border cell; layoutField must have filled the grid first.
        int column = Math.max(0, Math.min(sampleColumns - 1, (int) (x * sampleColumns / lastWidth)));
        int row = Math.max(0, Math.min(sampleRows - 1, (int) (y * sampleRows / lastHeight)));
        return fieldSamples[row * sampleColumns + column];
    }

    private long lastFrameMillis;

    @Override protected void onDraw(Canvas canvas) {
        // Returns before layout, so a hidden layer does no sampling or animation.
        if (!enabled) return;
        layoutField();
        if (tint != null) canvas.drawBitmap(tint, null, tintBounds, tintPaint);
        long now = SystemClock.uptimeMillis();
        // Zero on the first frame and capped at 0.12 s, so a stalled frame can't throw streaks far
        // across the screen.
        float dt = lastFrameMillis == 0 ? 0 : Math.min(.12f, (now - lastFrameMillis) / 1000f);
        lastFrameMillis = now;
        for (Streak streak : streaks) {
            // Every streak is ticked, even one skipped below for lack of wind.
            streak.tick(dt, random, lastWidth, lastHeight, dp);
            streak.direction(sampleAt(streak.x, streak.y), lastBearing);
            // Calm cells, cells with no station and fully faded streaks are skipped, so they
            // aren't moved or drawn.
            if (streak.point == null || streak.point.speed <= 0 || streak.opacity() == 0) continue;
            float pixelsPerSecond = WindDrift.pixelsPerSecond(streak.point.speed, dp);
            // dx and dy form a unit vector, so each step is speed in pixels per second times the
            // elapsed seconds.
            streak.x += streak.dx * pixelsPerSecond * dt;
            streak.y += streak.dy * pixelsPerSecond * dt;
            trailInk.setAlpha(Math.round(streak.opacity() * 255));
            canvas.save();
            canvas.translate(streak.x, streak.y);
            canvas.rotate(streak.angle);
            // After this scale the unit rectangle below spans the tail length behind the head and
            // 1.18 dp across. The gradient from -1 to 0 is scaled with it, so the tail end is
            // transparent and the head opaque.
            canvas.scale(streak.tailLength(pixelsPerSecond, dp), dp);
            canvas.drawRect(-1f, -.590f, 0f, .590f, trailInk);
            canvas.restore();
        }
        Station centre = nearest(chart.centerLongitude(), chart.centerLatitude());
        // The bar label is formatted only when it changes, not on every frame.
        boolean loading = field.loading();
        // Stations are compared by reference, which works because select makes new objects and
        // nearest returns the stored ones.
        if (displayedCenter != centre || displayedHour != hour || displayedLoading != loading) {
            displayedCenter = centre;
            displayedHour = hour; displayedLoading = loading;
            String speed = centre != null
                ? String.format(Locale.getDefault(), "Ветер  %.1f м/с", centre.speed)
                : loading ? "Загрузка…" : "Нет прогноза";
            String time = offset == 0 ? "Сейчас"
                : CLOCK.format(Instant.ofEpochSecond(hour * 3_600)) + "  +" + offset + " ч";
            bar.update(speed, time, offset);
        }
        // Schedules roughly 30 frames a second only while some cell has wind and the window is
        // visible; otherwise the view redraws only when invalidated.
        if (fieldHasWind && getWindowVisibility() == VISIBLE) postInvalidateDelayed(32);
    }

    /**
     * A drifting streak that also caches its current station and the unit direction it moves in.
     */
    private static final class Streak extends WindDrift {
        float dx, dy, angle; Station point; float rotation;
        Streak(Random random, int width, int height) { super(random, width, height); }

        void direction(Station next, float bearing) {
            // Trig is recomputed only when the sampled station or the map bearing changes.
            if (point == next && rotation == bearing) return;
            point = next; rotation = bearing;
            if (next == null) return;
            // "From" is where the wind blows from, so adding 90 turns it into screen motion
            // downwind. With from 0 and bearing 0, the angle 90 gives dx 0 and dy 1, straight down
            // the screen.
            angle = (float) next.from + 90f + bearing;
            double radians = Math.toRadians(angle);
            dx = (float) Math.cos(radians); dy = (float) Math.sin(radians);
        }
    }

    /**
     * Shows the forecast at the map centre, the same station the bar reports.
     */
    void details() { showDetails(nearest(chart.centerLongitude(), chart.centerLatitude())); }

    /** Opens a dialog to choose the forecast hour. */
    void chooseHour() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (24 * dp);
        layout.setPadding(pad, 0, pad, (int) (8 * dp));
        TextView caption = new TextView(activity); caption.setTextSize(16);
        // The slider range 0 to 48 matches the clamp in setOffset.
        SeekBar slider = new SeekBar(activity); slider.setMax(48); slider.setProgress(offset);
        slider.setContentDescription("Часы вперёд");
        // The caption adds the slider's hours to the current hour and is recomputed on every
        // slider move.
        Runnable describe = () -> caption.setText(TIME.format(Instant.ofEpochSecond(
                (System.currentTimeMillis() / 3_600_000L + slider.getProgress()) * 3_600L))
            + "  ·  +" + slider.getProgress() + " ч");
        describe.run();
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) { describe.run(); }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        layout.addView(caption);
        layout.addView(slider, new LinearLayout.LayoutParams(-1, (int) (48 * dp)));
        // "Сейчас" resets to offset 0, and "Показать" applies the slider value through setOffset,
        // which saves it and reruns select.
        new MapDialog(activity).setTitle("Час прогноза").setView(layout)
            .setNeutralButton("Сейчас", (d, w) -> setOffset(0))
            .setPositiveButton("Показать", (d, w) -> setOffset(slider.getProgress()))
            .show();
    }

    private void showDetails(Station point) {
        String text;
        if (point == null) text = "В этой части карты прогноз недоступен.";
        else {
            // Sixteen compass points, each 22.5 degrees wide, starting at north.
            String[] names = { "С", "ССВ", "СВ", "ВСВ", "В", "ВЮВ", "ЮВ", "ЮЮВ",
                "Ю", "ЮЮЗ", "ЮЗ", "ЗЮЗ", "З", "ЗСЗ", "СЗ", "ССЗ" };
            StringBuilder line = new StringBuilder();
            if (Double.isFinite(point.temperature))
                line.append(String.format(Locale.getDefault(), "Воздух  %+.1f °C\n", point.temperature));
            line.append(String.format(Locale.getDefault(), "Ветер  %.1f м/с · %s, %.0f°",
                point.speed, names[(int) Math.round(point.from / 22.5) % 16], point.from));
            if (point.precipitation != null) {
                JSONArray precipitation = point.precipitation;
                // The precipitation array holds the period in hours at 0, the kind at 1 and the
                // amount at 2.
                String kind = precipitation.optString(1);
                String label = "rain".equals(kind) ? "Дождь" : "snow".equals(kind) ? "Снег"
                    : "sleet".equals(kind) ? "Мокрый снег" : "Осадки";
                line.append("\n").append(label);
                double amount = precipitation.optDouble(2, Double.NaN);
                if (Double.isFinite(amount) && amount > 0)
                    line.append(String.format(Locale.getDefault(), "  %.1f мм", amount));
                line.append(" за ").append(precipitation.optInt(0)).append(" ч");
            }
            // The time shown is the forecast hour the entry is valid for, not when it was fetched.
            line.append("\n\n").append(TIME.format(Instant.ofEpochSecond(point.valid)));
            text = line.toString();
        }
        TextView message = new TextView(activity);
        message.setTextSize(15); message.setPadding((int) (22 * dp), (int) (12 * dp), (int) (22 * dp), (int) (12 * dp));
        message.setTextColor(UiColors.NAVY);
        message.setLineSpacing(3 * dp, 1.0f);
        message.setText(text);
        new MapDialog(activity).setTitle("Прогноз")
            .setView(message).setPositiveButton("Готово", null).show();
    }

    /**
     * One forecast point's values for a single hour, read once from JSON and never changed.
     */
    static final class Station {
        final double lon;
        final double lat;
        final long updated;
        final long valid;
        final double speed;
        final double from;
        final double temperature;
        final JSONArray precipitation;

        /**
         * The hour array holds the valid time in epoch seconds, the speed, and the direction the
         * wind comes from; temperature (NaN when absent) and precipitation are optional.
         */
        Station(JSONObject point, JSONArray hour) throws JSONException {
            lon = point.getDouble("lon");
            lat = point.getDouble("lat");
            updated = point.getLong("updated");
            valid = hour.getLong(0);
            speed = hour.getDouble(1);
            from = hour.getDouble(2);
            temperature = hour.optDouble(3, Double.NaN);
            precipitation = hour.optJSONArray(4);
        }
    }
}
