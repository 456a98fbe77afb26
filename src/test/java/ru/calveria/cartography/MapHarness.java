/*
 * Drives the app for tests and the launcher. settle and idle advance Robolectric's main looper in
 * 100 ms slices, with short real sleeps between slices so background threads make progress while
 * posted work runs. draw and count render views and test their pixels. texts, find, click, menu
 * and pick walk the visible view trees of windows and dialogs by the labels a user sees.
 */
package ru.calveria.cartography;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Drives MapActivity's main looper and workers the way a device would, for tests and the launcher. */
final class MapHarness {
    private MapHarness() {}

    /** Lets the clock and the worker threads run until the condition holds (10 s at most). */
    static boolean settle(BooleanSupplier until) {
        // The 10 s limit is wall-clock time, not looper time, so a slow machine advances the clock
        // fewer times before settle gives up.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Posted work runs before each check, so a condition met by that work is seen at once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (until.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException stopped) {
                // The interrupt flag is restored and settle reports failure.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Lets pending work finish for a while without a condition. */
    static void idle() {
        // The condition never holds, so this always takes the full 10 s.
        settle(() -> false);
    }

    static Bitmap draw(View view) {
        // createBitmap throws for a view that has not been laid out, since its width or height
        // would be 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Counts the pixels the predicate accepts. */
    static int count(Bitmap bitmap, Predicate<Integer> colour) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int count = 0;
        // Pixels are ARGB ints, so predicates pick out channels by shifting and masking.
        for (int pixel : pixels) if (colour.test(pixel)) count++;
        return count;
    }

    /** Texts and descriptions of the shown views, depth first. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, because the walk stops there.
        if (view.getVisibility() != View.VISIBLE) return;
        // A TextView with text contributes only that text; its content description counts only
        // when the text is empty.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view.getContentDescription() != null) {
            out.add(view.getContentDescription().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The first shown view whose text or description is the given one. */
    static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // && binds tighter than ||, so a view matches when it is a TextView with exactly that text
        // or has exactly that description. The first match in depth-first order wins, and null
        // means nothing visible matched.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())
                || view.getContentDescription() != null
                && label.contentEquals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the side menu with the map's menu button and picks one of its items. */
    static void menu(Activity activity, String item) {
        // The menu button must be visible, or find returns null and this click throws.
        find(decor(activity), "Меню").performClick();
        idle(300);
        click(item);
    }

    /** Clicks the labelled view in the newest dialog. */
    static void click(String label) {
        View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View found = find(dialog, label);
        // The failure message lists the dialog's visible texts, to show what was there instead.
        if (found == null) throw new AssertionError("No " + label + " in " + texts(dialog));
        found.performClick();
        idle(300);
    }

    /** Picks the labelled row of the newest alert dialog's list. */
    static void pick(String label) {
        android.app.AlertDialog dialog = (android.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows match by the prefix of the item's toString, so the first row starting with the
            // label wins; performItemClick receives no row view.
            if (list.getAdapter().getItem(i).toString().startsWith(label)) {
                list.performItemClick(null, i, i);
                idle(300);
                return;
            }
        }
        throw new AssertionError("No row " + label);
    }

    /** Lets the clock run for the given milliseconds, with the workers. */
    static void idle(long millis) {
        // Time advances in whole 100 ms slices, so 150 runs two slices (200 ms) and 0 runs none.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(15);
            } catch (InterruptedException stopped) {
                // After an interrupt the loop keeps advancing the clock, and later sleeps end at
                // once.
                Thread.currentThread().interrupt();
            }
        }
    }

    static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
