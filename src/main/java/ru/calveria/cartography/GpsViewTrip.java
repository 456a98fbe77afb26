/*
 * Tracks one camera target awaited after a GPS move. When arrive confirms that same target, it
 * becomes a return view, which takeReturn hands out once.
 */
package ru.calveria.cartography;

final class GpsViewTrip {
  static final class Camera {
    final double lon;
    final double north;
    final double span;
    final float rotation;
    Camera(double lon, double north, double span, float rotation) {
      this.lon = lon;
      this.north = north;
      this.span = span;
      this.rotation = rotation;
    }
  }

  private Camera pending;
  private Camera returnView;

  void begin(Camera view) { pending = view; }

  boolean waiting() { return pending != null; }

  /**
   * Matching is by object identity, not by equal coordinates.
   */
  boolean waitingFor(Camera view) { return view != null && pending == view; }

  void cancelSearch() { pending = null; }

  boolean arrive(Camera view) {
    if (!waitingFor(view)) return false;
    returnView = pending;
    pending = null;
    return true;
  }

  boolean canReturn() { return returnView != null; }

  Camera takeReturn() {
    Camera view = returnView;
    returnView = null;
    return view;
  }
}
