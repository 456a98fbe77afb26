/*
 * Keeps up to three rendered hydrography bitmaps: an overview, a detail frame and a gesture frame.
 * Each is tagged with its centre and span in degrees, and draw places it in any later view. The
 * render method builds the bitmap on a single worker thread and installs it on the main thread. A
 * revision counter shared by both threads abandons work that a newer request has replaced. The
 * draw method paints the finer frames first and clips each one out, so coarser frames show only
 * where nothing finer covers the view.
 */
package ru.calveria.cartography;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

final class FlatMapCache {
  interface Snapshot {
    FlatMapRenderer make(int width, int height, double span, BooleanSupplier stop);
  }

  private final Handler ui = new Handler(Looper.getMainLooper());
  private final Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final RectF destination = new RectF();
  private final Runnable redraw;
  private Frame overview;
  private Frame detail;
  private Frame gesture;
  private ExecutorService worker;
  /**
   * Each render takes a new value, and supersede bumps it. A worker whose token no longer matches
   * stops and recycles its bitmap.
   */
  private volatile long revision;
  private boolean rendering;

  FlatMapCache(Runnable redraw) {
    this.redraw = redraw;
  }

  void supersede() {
    revision++;
    rendering = false;
  }

  boolean isRendering() { return rendering; }

  boolean hasOverview() { return overview != null; }

  void clearFrames() {
    supersede();
    overview = detail = gesture = null;
  }

  void discardOverview() {
    overview = gesture = null;
  }

  boolean needsDetail(int width, int height, double longitude, double north, double span) {
    return !usable(detail, width, height, longitude, north, span)
        && !usable(gesture, width, height, longitude, north, span);
  }

  private static boolean usable(Frame frame, int width, int height, double longitude,
      double north, double span) {
    // A frame is usable if it covers the view with a 6% margin and its degrees per pixel are at
    // most 2.8 times the view's.
    return frame != null && frame.covers(width, height, longitude, north, span, 1.06)
        && frame.span / frame.bitmap.getWidth() <= span * 2.8 / width;
  }

  void render(int width, int height, double centerLon, double centerNorth, double lonSpan,
      boolean overviewFrame, boolean gestureFrame, Snapshot snapshot) {
    long token = ++revision;
    rendering = true;
    // The enlargement factor is clamped to 1..1.2, and the bitmap grows by the same amount on each
    // side. For a 1000×2000 view the factor is capped at 1.2, which gives a width of 1200. Degrees
    // per pixel stay unchanged, so the frame extends beyond the screen.
    double supersample = Math.sqrt(8_400_000.0 / width / height);
    double largestFactor = Math.max(1, Math.min(1.2, supersample));
    int w = width + 2 * (int) Math.round(width * (largestFactor - 1) * 0.5);
    int h = height + 2 * (int) Math.round(height * (largestFactor - 1) * 0.5);
    double spanW = (double) w * lonSpan / width;
    // The snapshot is made on the calling thread, and its stop supplier reports cancellation once
    // a newer revision exists.
    FlatMapRenderer renderer = snapshot.make(w, h, spanW, () -> revision != token);
    if (worker == null) worker = Executors.newSingleThreadExecutor();
    worker.execute(() -> {
      if (revision != token) return;
      Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      try { renderer.drawHydrography(new Canvas(bitmap)); }
      catch (java.util.concurrent.CancellationException ignored) { bitmap.recycle(); return; }
      if (revision != token) { bitmap.recycle(); return; }
      bitmap.prepareToDraw();
      ui.post(() -> {
        // The revision is checked again on the main thread, because a newer request may arrive
        // while the post is queued.
        if (revision != token) { bitmap.recycle(); return; }
        Frame frame = new Frame(bitmap, centerLon, centerNorth, spanW);
        if (overviewFrame) overview = frame;
        else if (gestureFrame) gesture = frame;
        else detail = frame;
        rendering = false;
        redraw.run();
      });
    });
  }

  void draw(Canvas canvas, int width, int height, double centerLon, double centerNorth,
      double lonSpan, int r, int g) {
    if (width <= 0) return;
    // Whichever of gesture or detail has finer degrees per pixel is drawn first.
    boolean gestureBeforeDetail = gesture != null && detail != null
        && gesture.span / gesture.bitmap.getWidth() < detail.span / detail.bitmap.getWidth();
    int save = canvas.save();
    try {
      // Drawing stops once clipping leaves an empty region, because an earlier frame already
      // covered the whole view.
      if (drawAndClip(canvas, gestureBeforeDetail ? gesture : detail, width, height, centerLon, centerNorth, lonSpan)
          && drawAndClip(canvas, gestureBeforeDetail ? detail : gesture, width, height, centerLon, centerNorth, lonSpan)
          && overview != null) {
        canvas.drawBitmap(overview.bitmap, null,
            frameRect(overview, width, height, centerLon, centerNorth, lonSpan), filter);
      }
    } finally { canvas.restoreToCount(save); }
  }

  private boolean drawAndClip(Canvas canvas, Frame frame, int width, int height,
      double centerLon, double centerNorth, double lonSpan) {
    if (frame == null) return true;
    RectF box = frameRect(frame, width, height, centerLon, centerNorth, lonSpan);
    canvas.drawBitmap(frame.bitmap, null, box, filter);
    return canvas.clipOutRect(box);
  }

  private RectF frameRect(Frame frame, int width, int height, double centerLon,
      double centerNorth, double lonSpan) {
    // One scale serves both axes, and the y axis is inverted because screen y grows downward. The
    // shared destination rectangle is overwritten on each call.
    double pixelsPerDegree = width / lonSpan;
    double centerX = width * 0.5 + (frame.lon - centerLon) * pixelsPerDegree;
    double centerY = height * 0.5 + (centerNorth - frame.north) * pixelsPerDegree;
    double halfW = frame.span * pixelsPerDegree * 0.5;
    double halfH = frame.verticalSpan * pixelsPerDegree * 0.5;
    destination.set((float) (centerX - halfW), (float) (centerY - halfH),
        (float) (centerX + halfW), (float) (centerY + halfH));
    return destination;
  }

  void close() {
    supersede();
    overview = null;
    detail = null;
    gesture = null;
    if (worker != null) {
      // The worker is recreated lazily on the next render.
      worker.shutdownNow();
      worker = null;
    }
  }

  private static final class Frame {
    final Bitmap bitmap;
    final double lon;
    final double north;
    final double span;
    final double verticalSpan;

    Frame(Bitmap bitmap, double lon, double north, double span) {
      this.bitmap = bitmap;
      this.lon = lon;
      this.north = north;
      this.span = span;
      verticalSpan = span * bitmap.getHeight() / bitmap.getWidth();
    }

    boolean covers(int width, int height, double centerLon, double centerNorth,
        double requestedSpan, double margin) {
      // The requested extent, with the margin added, plus twice the centre offset must fit in the
      // frame. For a span of 1.0 and a request of 0.8 at 1.06, the offset must be at most 0.076.
      return width > 0
          && Math.abs(centerLon - lon) * 2 + requestedSpan * margin <= span
          && Math.abs(centerNorth - north) * 2
              + requestedSpan * height / width * margin <= verticalSpan;
    }
  }
}
