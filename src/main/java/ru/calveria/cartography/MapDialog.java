/*
 * Builds alert dialogs whose title is swapped for a styled text view carrying the optional icon,
 * then clips the window to its outline and mattes the activity behind it. matteBackdrop dims every
 * dialog it is given. On Android 12 and later it also blurs the activity's content pane, keeping a
 * static count per pane so overlapping dialogs share one blur that the last to detach removes.
 */
package ru.calveria.cartography;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.WeakHashMap;

/** A system dialog with a custom heading and a clipped panel. */
final class MapDialog extends AlertDialog.Builder {
    private CharSequence heading;
    private Drawable headingIcon;
    /**
     * Kept apart from the builder's context because matteBackdrop needs the activity to find its
     * content pane.
     */
    private final Activity owner;

    /** The same content pane can host another dialog, so nesting must not double-blur it. */
    private static final WeakHashMap<View, Integer> openPanels = new WeakHashMap<>();

    MapDialog(Activity owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    public MapDialog setTitle(CharSequence title) {
        // Passed on too, but create replaces that title whenever heading is set.
        heading = title;
        super.setTitle(title);
        return this;
    }

    @Override
    public MapDialog setIcon(Drawable icon) {
        // Not handed to the builder: the icon shows only beside the custom heading, so without a
        // title it is dropped.
        headingIcon = icon;
        return this;
    }

    @Override
    public AlertDialog create() {
        Context context = getContext();
        if (heading != null) {
            TextView title = new TextView(context);
            title.setText(heading);
            title.setTextSize(24f);
            title.setTextColor(UiColors.NAVY);
            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            title.setLetterSpacing(-0.025f);
            title.setGravity(Gravity.CENTER_VERTICAL);
            int side = MapLibrary.dp(context, 24);
            title.setPadding(side, MapLibrary.dp(context, 19), side, MapLibrary.dp(context, 12));
            // An icon without bounds, as loaded from resources, takes its intrinsic size.
            if (headingIcon != null && headingIcon.getBounds().isEmpty()) headingIcon.setBounds(0, 0,
                    headingIcon.getIntrinsicWidth(), headingIcon.getIntrinsicHeight());
            // Relative placement puts the icon on the start side, following text direction, at the
            // bounds fixed above.
            title.setCompoundDrawablesRelative(headingIcon, null, null, null);
            title.setCompoundDrawablePadding(MapLibrary.dp(context, 10));
            if (android.os.Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
            setCustomTitle(title);
        }
        AlertDialog dialog = super.create();
        Window window = dialog.getWindow();
        // Keeps child views from drawing outside the decor background's outline.
        if (window != null) window.getDecorView().setClipToOutline(true);
        matteBackdrop(owner, dialog);
        return dialog;
    }

    /** Matte the whole window; on Android 12+ blur the content pane independently of the window dim. */
    static void matteBackdrop(Activity activity, Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The dim is lighter where the blur also obscures the activity.
        window.setDimAmount(android.os.Build.VERSION.SDK_INT >= 31 ? 0.55f : 0.63f);
        if (android.os.Build.VERSION.SDK_INT < 31) return;
        View behind = activity.findViewById(android.R.id.content);
        if (behind == null) return;
        // Counting follows the dialog window's attach and detach, so each attach is matched by one
        // decrement.
        window.getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                int panels = openPanels.containsKey(behind) ? openPanels.get(behind) : 0;
                openPanels.put(behind, panels + 1);
                if (panels == 0) {
                    float radius = MapLibrary.dp(activity, 8);
                    behind.setRenderEffect(RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP));
                }
            }

            @Override public void onViewDetachedFromWindow(View view) {
                Integer panels = openPanels.get(behind);
                // Above one, another dialog still covers the pane and the blur stays; e.g. two
                // dialogs give a count of 2, and only the second detach clears the entry and the
                // effect.
                if (panels != null && panels > 1) {
                    openPanels.put(behind, panels - 1);
                } else {
                    openPanels.remove(behind);
                    behind.setRenderEffect(null);
                }
            }
        });
    }
}
