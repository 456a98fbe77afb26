/*
 * Builds the wind control bar and feeds user actions to the overlay. Taps on the reading open
 * overlay.details(), the arrows move the forecast offset by one hour, and the time label opens
 * overlay.chooseHour(). The owner calls update() with fresh text and the current offset to refresh
 * the labels and the arrow states.
 */
package ru.calveria.cartography;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A floating, rounded, blue bar with the wind reading and forecast hour controls. */
final class WindBar extends LinearLayout {
    private final TextView previous, time, next;
    private final TextView reading;
    /**
     * Opaque white text colour for every label.
     */
    private final int white = 0xFFFFFFFF;

    /**
     * Children are added left to right in call order. button() adds its own view, so previous
     * lands between the reading box and the time label, and next comes last.
     */
    WindBar(Activity activity, WindOverlay overlay) {
        super(activity);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(10), 0, dp(3), 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(UiColors.BLUE);
        background.setCornerRadius(dp(16));
        setBackground(background);
        // Tapping anywhere on the bar opens the wind details.
        setOnClickListener(view -> overlay.details());
        setElevation(dp(2));
        LinearLayout readingBox = new LinearLayout(activity);
        readingBox.setOrientation(VERTICAL);
        readingBox.setGravity(Gravity.CENTER_VERTICAL);
        reading = label(12);
        readingBox.addView(reading, new LayoutParams(-1, dp(20)));
        /* Colour scale of the wind overlay under the reading. */
        View scale = new View(activity);
        GradientDrawable scaleColor = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                WindOverlay.COLOR);
        scaleColor.setCornerRadius(dp(2));
        scale.setBackground(scaleColor);
        readingBox.addView(scale, new LayoutParams(-1, dp(3)));
        readingBox.setOnClickListener(view -> overlay.details());
        // Weight 1 lets the reading box take any spare width beyond its 96 dp base; the -1 widths
        // above are MATCH_PARENT.
        addView(readingBox, new LayoutParams(dp(96), dp(42), 1));
        previous = button("‹", "На час раньше", () -> overlay.setOffset(overlay.offset() - 1));
        time = label(12);
        time.setGravity(Gravity.CENTER);
        time.setContentDescription("Выбрать час прогноза");
        time.setOnClickListener(view -> overlay.chooseHour());
        addView(time, new LayoutParams(dp(80), dp(42)));
        next = button("›", "На час позже", () -> overlay.setOffset(overlay.offset() + 1));
    }

    private int dp(int value) { return MapLibrary.dp(getContext(), value); }

    private TextView label(int size) {
        TextView view = new TextView(getContext());
        view.setTextColor(white);
        view.setTextSize(size);
        view.setSingleLine();
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        return view;
    }

    private TextView button(String text, String description, Runnable action) {
        TextView view = label(22);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        view.setContentDescription(description);
        view.setOnClickListener(click -> action.run());
        addView(view, new LayoutParams(dp(40), dp(42)));
        return view;
    }

    /**
     * The arrows cover offsets 0 to 48. At 0, previous is disabled and dimmed to 40% alpha; at 48,
     * next is. Any offset in between keeps both enabled at full alpha. The text arguments must be
     * non-null, since contentEquals is called on them.
     */
    void update(String readingText, String timeText, int offset) {
        /* Skipping identical text assignments avoids needless text measurement and
         * layout requests. */
        if (!readingText.contentEquals(reading.getText())) reading.setText(readingText);
        if (!timeText.contentEquals(time.getText())) time.setText(timeText);
        previous.setEnabled(offset > 0); previous.setAlpha(offset > 0 ? 1 : .4f);
        next.setEnabled(offset < 48); next.setAlpha(offset >= 48 ? .4f : 1);
    }
}
