/*
 * Finds the device position through the enabled GPS, network and fused providers and reports it to
 * a Result, either once or as a stream of updates. start registers for updates, feeds each
 * provider's last known fix into consider and, for a single fix, arms a 20 second deadline.
 * consider keeps the most accurate recent valid fix in best, and acceptOrWait reports it or waits
 * briefly for a sharper one. fail, endWithBest and cancel end the search by clearing active, which
 * turns later callbacks into no-ops.
 */
package ru.calveria.cartography;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** Finds the device position from the enabled location providers, once or continuously. */
final class MapLocation implements LocationListener {
    interface Result {
        void found(Location location);
        void unavailable(String message, boolean canOpenSettings);
    }

    private final LocationManager manager;
    private final boolean fine;
    private final boolean continuous;
    /**
     * Posting on the main looper runs the deadline on the same thread that receives the updates.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> listening = new HashSet<>();
    private final Result result;
    private boolean active;
    private Location best;
    /**
     * Keeps the 4.5 second wait from being armed twice.
     */
    private boolean waitingForBetter;

    /**
     * One Runnable serves both timeouts, so removeCallbacks in cancel clears both.
     */
    private final Runnable deadline = this::endWithBest;

    MapLocation(Context context, Result result) {
        this(context, result, false);
    }

    MapLocation(Context context, Result result, boolean continuous) {
        manager = context.getSystemService(LocationManager.class);
        // Without fine permission GPS is never requested, and any valid fix ends a single search
        // at once.
        fine = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        this.result = result;
        this.continuous = continuous;
    }

    void start() {
        active = true;
        if (manager == null) {
            fail("На устройстве нет службы геолокации.", false);
            return;
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= 28 && !manager.isLocationEnabled()) {
                fail("Чтобы найти своё положение, включите геолокацию устройства.", true);
                return;
            }
            ArrayList<String> providers = new ArrayList<>();
            if (fine) providers.add(LocationManager.GPS_PROVIDER);
            providers.add(LocationManager.NETWORK_PROVIDER);
            if (android.os.Build.VERSION.SDK_INT >= 31) providers.add("fused");
            // An IllegalArgumentException from one provider skips only that provider.
            for (String provider : providers) try {
                if (!manager.isProviderEnabled(provider)) continue;
                manager.requestLocationUpdates(provider, 1000, 0f, this, Looper.getMainLooper());
                listening.add(provider);
                consider(manager.getLastKnownLocation(provider));
            } catch (IllegalArgumentException ignored) {}
            if (listening.isEmpty()) {
                fail(fine ? "Включите геолокацию или GPS на устройстве."
                        : "Недоступно приблизительное положение. Включите сетевую геолокацию или "
                                + "разрешите точное положение.", true);
                return;
            }
            // Continuous mode has no deadline and runs until cancel or failure.
            if (!continuous) main.postDelayed(deadline, 20_000);
            acceptOrWait();
        } catch (SecurityException denied) {
            fail("Доступ к местоположению отключён.", false);
        }
    }

    @Override public void onLocationChanged(Location location) {
        if (!active) return;
        Location previous = best;
        // In continuous mode, older or no-better fixes are ignored; a fresh or reasonably accurate
        // fix may replace the current one even if it is less accurate.
        if (continuous && previous != null && location != null
                && (location.getElapsedRealtimeNanos() < previous.getElapsedRealtimeNanos()
                || (location.getElapsedRealtimeNanos() == previous.getElapsedRealtimeNanos()
                && accuracy(location) >= accuracy(previous)))) return;
        // Clearing best lets consider take the new fix outright when it is over 15 s newer or
        // within max(65 m, twice the old accuracy): after a 40 m fix, a 70 m one (limit 80 m)
        // replaces it, but a 100 m one does not.
        if (continuous && previous != null && location != null
                && (location.getElapsedRealtimeNanos() - previous.getElapsedRealtimeNanos()
                        > 15_000_000_000L
                || accuracy(location) <= Math.max(65f, accuracy(previous) * 2f)))
            best = null;
        consider(location);
        // If consider rejected the fix, the previous one comes back, and an unchanged best is not
        // reported again.
        if (continuous && best == null) best = previous;
        if (continuous && best == previous) return;
        acceptOrWait();
    }

    private void consider(Location candidate) {
        if (candidate == null || !Double.isFinite(candidate.getLatitude())
                || Math.abs(candidate.getLatitude()) > 90
                || !Double.isFinite(candidate.getLongitude())
                || Math.abs(candidate.getLongitude()) > 180) return;
        long age = SystemClock.elapsedRealtimeNanos() - candidate.getElapsedRealtimeNanos();
        // Ages use elapsed realtime, which clock changes don't affect; fixes without a timestamp,
        // from the future or over 30 s old are dropped.
        if (candidate.getElapsedRealtimeNanos() <= 0 || age < 0 || age > 30_000_000_000L) return;
        // The smaller accuracy radius wins; on a tie, including two fixes without accuracy, the
        // newer one wins.
        if (best == null
                || accuracy(candidate) < accuracy(best)
                || accuracy(candidate) == accuracy(best)
                    && candidate.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())
            best = candidate;
    }

    private static float accuracy(Location location) {
        // Missing, non-finite or negative accuracy ranks as infinitely poor.
        return location.hasAccuracy() && Float.isFinite(location.getAccuracy())
                && location.getAccuracy() >= 0 ? location.getAccuracy() : Float.POSITIVE_INFINITY;
    }

    private void acceptOrWait() {
        if (best == null) return;
        if (continuous) {
            result.found(best);
            return;
        }
        // A fix within 65 m ends a single search at once; otherwise a 4.5 s grace period starts,
        // and a fix within 65 m arriving meanwhile still ends it early.
        if (!fine || accuracy(best) <= 65f) {
            endWithBest();
        } else if (!waitingForBetter) {
            waitingForBetter = true;
            main.postDelayed(deadline, 4_500);
        }
    }

    private void endWithBest() {
        if (!active) return;
        // best is null here only when the 20 second deadline passes with no valid fix.
        if (best == null) {
            fail("Не удалось определить положение за 20 секунд. Попробуйте ещё раз на открытом месте.",
                    false);
        } else {
            // Cancelling before reporting makes later fixes and the pending deadline no-ops, so
            // the result arrives once.
            cancel();
            result.found(best);
        }
    }

    @Override public void onProviderDisabled(String provider) {
        // Only losing the last registered provider ends the search.
        if (!active || !listening.remove(provider) || !listening.isEmpty()) return;
        if (best != null && !continuous) endWithBest();
        else fail("Источники местоположения выключены.", true);
    }

    @Override public void onProviderEnabled(String provider) { if (active) listening.add(provider); }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    private void fail(String message, boolean settings) {
        cancel();
        result.unavailable(message, settings);
    }

    void cancel() {
        active = false;
        main.removeCallbacks(deadline);
        if (manager != null) try {
            manager.removeUpdates(this);
        } catch (SecurityException ignored) {}
        listening.clear();
    }
}
