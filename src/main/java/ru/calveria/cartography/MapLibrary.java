/*
 * Builds the map app's screens in code from plain Android views: a scrolling home page that lists
 * installed chart areas, a side menu dialog of commands, and a map-download dialog. The outer
 * class owns the home page views; its constructor wires the download and update callbacks, and
 * showInstalled rebuilds the area list and ignores taps unless the ready flag is set. drawer
 * builds a new Dialog on each call and sizes it from the activity's content view. Downloads keeps
 * one AlertDialog whose single page switches between a busy message, a catalog list and one area's
 * offer by toggling view visibility. Static helpers convert dp to pixels and build rounded,
 * focus-aware backgrounds that all three screens share.
 */
package ru.calveria.cartography;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

/**
 * Home page of installed maps; callers attach view to the activity and refill the list through
 * showInstalled.
 */
final class MapLibrary {
  /**
   * Colours are opaque ARGB ints (0xFF alpha). Several drawer constants repeat page colours: PINE
   * equals DRAWER_NAVY, TEAL equals DRAWER_BLUE and LINE equals DRAWER_EDGE.
   */
  private static final int PAPER = 0xFFF8FAFC;
  private static final int WHITE = 0xFFFFFFFF;
  private static final int PINE = 0xFF071426;
  private static final int TEAL = 0xFF2F4A94;
  private static final int SECONDARY = 0xFF475569;
  private static final int LINE = 0xFFE2E8F0;
  private static final int DRAWER_NAVY = 0xFF071426;
  private static final int DRAWER_BLUE = 0xFF2F4A94;
  private static final int DRAWER_MUTED = 0xFF64748B;
  private static final int DRAWER_EDGE = 0xFFE2E8F0;
  /**
   * The scroll view is the root to attach. installed receives one row per area, emptyDownloads is
   * visible only while that list is empty, and status is a line of text under the list.
   */
  final ScrollView view;
  final LinearLayout installed;
  final Button emptyDownloads;
  final TextView status;
  /**
   * Read when a row is tapped, not when the list is built, so clearing it blocks taps on rows that
   * already exist.
   */
  boolean ready = true;

  /**
   * Builds the page from top to bottom. downloads runs from both the header icon and the
   * empty-list button, and update runs from the update button.
   */
  MapLibrary(Activity activity, Runnable downloads, Runnable update) {
    view = new ScrollView(activity);
    var page = page(activity, view);
    var top = brand(activity);
    top.addView(new Space(activity), new LinearLayout.LayoutParams(0, 1, 1));
    var download = new ImageButton(activity);
    // getIdentifier resolves the drawable by name at run time and returns 0 when no resource has
    // that name.
    download.setImageResource(activity.getResources().getIdentifier("nav_download", "drawable", activity.getPackageName()));
    download.setImageTintList(ColorStateList.valueOf(TEAL));
    download.setBackground(commandSurface(activity, true));
    download.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
    download.setContentDescription("Загрузка карт");
    download.setTooltipText("Загрузка карт");
    download.setOnClickListener(view -> downloads.run());
    // A 48dp square keeps the icon button at a comfortable touch-target size.
    top.addView(download, dp(activity, 48), dp(activity, 48));
    page.addView(top);

    var title = text(activity, "Карты", 36, PINE, true);
    title.setLetterSpacing(-0.035f);
    addBelow(page, title, 14);
    installed = column(activity);
    addBelow(page, installed, 12);
    emptyDownloads = button(activity, "Загрузить карты", TEAL, WHITE);
    emptyDownloads.setOnClickListener(view -> downloads.run());
    addBelow(page, emptyDownloads, 8);
    status = text(activity, "", 14, SECONDARY, false);
    // A polite live region makes screen readers announce status text changes without interrupting
    // current speech.
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    addBelow(page, status, 5);

    var updateButton = button(activity, "Обновить приложение", WHITE, PINE);
    updateButton.setOnClickListener(view -> update.run());
    addBelow(page, updateButton, 12);
    // The attribution text is built once, and every About dialog reuses it.
    var attribution = new SpannableStringBuilder();
    attribution.append("Спутниковые снимки · ");
    // Each link records its start index before its text is appended, so the span covers exactly
    // that text. SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later from joining the link.
    int start = attribution.length();
    attribution.append("Powered by Esri");
    attribution.setSpan(
        new URLSpan("https://www.arcgis.com/home/item.html?id=10df2279f9684e4a9f6a7f08febac2a9"),
        start,
        attribution.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    // These credit lines stay plain text with no span.
    attribution.append("\n").append("Esri, Vantor, Earthstar Geographics, and the GIS User Community").append("\n");
    int openStreetMap = attribution.length();
    attribution.append("Контур воды © OpenStreetMap contributors");
    attribution.setSpan(
        new URLSpan("https://www.openstreetmap.org/copyright"),
        openStreetMap,
        attribution.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    attribution.append("\nПогода · ");
    int met = attribution.length();
    attribution.append("MET Norway");
    attribution.setSpan(new URLSpan("https://www.met.no/"), met, attribution.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    attribution.append(" · ");
    int license = attribution.length();
    attribution.append("CC BY 4.0");
    attribution.setSpan(
        new URLSpan("https://creativecommons.org/licenses/by/4.0/"),
        license,
        attribution.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    var about = text(activity, "О приложении", 14, TEAL, false);
    about.setGravity(Gravity.CENTER);
    about.setMinimumHeight(dp(activity, 44));
    // Each tap builds a new message view. LinkMovementMethod is what lets taps on the URLSpans
    // open their links.
    about.setOnClickListener(view -> {
      var message = text(activity, "", 14, SECONDARY, false);
      message.setPadding(dp(activity, 24), dp(activity, 4), dp(activity, 24), dp(activity, 12));
      message.setText(attribution);
      message.setLinkTextColor(TEAL);
      message.setMovementMethod(LinkMovementMethod.getInstance());
      new MapDialog(activity)
          .setTitle("Expert Boat MAP")
          .setView(message)
          .setPositiveButton("Готово", null)
          .show();
    });
    addBelow(page, about, 8);
  }

  /**
   * Clears and rebuilds the rows on each call. The parameter shadows the field, hence
   * this.installed. With an empty list no rows are added and the download button shows.
   */
  void showInstalled(List<CatalogClient.Area> installed, ToLongFunction<CatalogClient.Area> size, Consumer<CatalogClient.Area> open) {
    this.installed.removeAllViews();
    addAreas(this.installed, installed, size, area -> {
      // The ready check runs at tap time, so rows built while ready is true still do nothing once
      // it turns false.
      if (ready) open.accept(area);
    });
    emptyDownloads.setVisibility(installed.isEmpty() ? View.VISIBLE : View.GONE);
  }

  /**
   * Appends one row per area to target without clearing it first, so callers clear target
   * themselves. size is called once per area.
   */
  private static void addAreas(LinearLayout target, List<CatalogClient.Area> areas, ToLongFunction<CatalogClient.Area> size, Consumer<CatalogClient.Area> open) {
    for (var area : areas) {
      var context = target.getContext();
      var downloadSize = size.applyAsLong(area);
      var row = new LinearLayout(context);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dp(context, 7), dp(context, 7), dp(context, 10), dp(context, 7));
      row.setBackground(commandSurface(context, true));

      var preview = new ImageView(context);
      preview.setBackground(surface(context, PAPER, 8, 0));
      preview.setClipToOutline(true);
      preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
      preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      // The samara area uses a bundled drawable. Other areas load their cover asset through
      // Downloads.preview, which returns null when the asset cannot be opened, leaving a blank
      // 82x47dp box.
      if ("samara".equals(area.id)) {
        preview.setImageResource(context.getResources().getIdentifier("samara_cover", "drawable", context.getPackageName()));
      } else {
        preview.setImageBitmap(Downloads.preview(context, area.id, "cover"));
      }
      row.addView(preview, dp(context, 82), dp(context, 47));

      var labels = column(context);
      labels.setPadding(dp(context, 9), 0, 0, 0);
      labels.addView(text(context, area.title, 15, PINE, true));
      // A size of zero or less produces no size line, and the row is described by its title alone.
      // A positive byte count becomes a short localized file-size string.
      var meta = downloadSize > 0 ? Formatter.formatShortFileSize(context, downloadSize) : "";
      if (!meta.isEmpty()) labels.addView(text(context, meta, 12, SECONDARY, false));
      row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      row.setFocusable(true);
      // The row is the focusable unit, so its description joins the title and size for screen
      // readers.
      row.setContentDescription(meta.isEmpty() ? area.title : area.title + ", " + meta);
      row.setOnClickListener(view -> open.accept(area));
      // Every row gets a 6dp top margin, the first one included.
      addBelow(target, row, 6);
    }
  }

  /**
   * A ScrollView holds a single child, so this returns the inner column that all page content goes
   * into. fillViewport stretches the column to at least the viewport height, and fitsSystemWindows
   * pads the page clear of the system bars.
   */
  private static LinearLayout page(Context context, ScrollView page) {
    page.setBackgroundColor(PAPER);
    page.setFillViewport(true);
    page.setFitsSystemWindows(true);
    var content = column(context);
    int padding = dp(context, 22);
    content.setPadding(padding, dp(context, 20), padding, dp(context, 24));
    page.addView(content);
    return content;
  }

  private static LinearLayout column(Context context) {
    var result = new LinearLayout(context);
    result.setOrientation(LinearLayout.VERTICAL);
    return result;
  }

  /**
   * Rounds to the nearest pixel. For example, 48dp at density 2.75 is 132px.
   */
  static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * setTextSize takes sp here. strong selects the medium font family, not a bold style.
   */
  private static TextView text(Context context, String value, int size, int color, boolean strong) {
    var label = new TextView(context);
    label.setText(value);
    label.setTextSize(size);
    label.setTextColor(color);
    label.setTypeface(Typeface.create(strong ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
    return label;
  }

  /**
   * The icon is the application's launcher icon from ApplicationInfo and is hidden from
   * accessibility, because the name text beside it carries the meaning.
   */
  private static LinearLayout brand(Context context) {
    var result = new LinearLayout(context);
    result.setGravity(Gravity.CENTER_VERTICAL);
    var icon = new ImageView(context);
    icon.setImageResource(context.getApplicationInfo().icon);
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    result.addView(icon, dp(context, 30), dp(context, 30));
    var name = text(context, "Expert Boat MAP", 15, PINE, true);
    name.setLetterSpacing(0.075f);
    name.setPadding(dp(context, 9), 0, 0, 0);
    result.addView(name);
    return result;
  }

  /**
   * stroke is a border colour, not a width. Zero means no border, and any other value draws a 1dp
   * border in that colour.
   */
  private static GradientDrawable surface(Context context, int color, int radius, int stroke) {
    var result = new GradientDrawable();
    result.setColor(color);
    result.setCornerRadius(dp(context, radius));
    if (stroke != 0) result.setStroke(dp(context, 1), stroke);
    return result;
  }

  /**
   * color is the fill and text is the text colour. Clearing the state list animator and the
   * background tint stops the theme from adding its own elevation or tint over the custom
   * background.
   */
  private static Button button(Context context, String value, int color, int text) {
    var button = new Button(context);
    button.setAllCaps(false);
    button.setText(value);
    button.setTextSize(16);
    button.setTextColor(text);
    button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    button.setMinHeight(dp(context, 48));
    // setMinHeight sets TextView's own minimum and setMinimumHeight sets View's, so both are set
    // to guarantee 48dp.
    button.setMinimumHeight(dp(context, 48));
    button.setPadding(dp(context, 16), dp(context, 7), dp(context, 16), dp(context, 7));
    button.setStateListAnimator(null);
    button.setBackgroundTintList(null);
    var states = new StateListDrawable();
    // Filled TEAL buttons turn PINE with a TEAL border when focused, and other buttons take
    // UiColors.SELECTED with a PINE border.
    var focusedBackground = surface(
        context, color == TEAL ? PINE : UiColors.SELECTED, 12, 0);
    focusedBackground.setStroke(dp(context, 2), color == TEAL ? TEAL : PINE);
    states.addState(new int[] {android.R.attr.state_focused}, focusedBackground);
    // The selected state shares the focused look, and the Downloads gallery uses it to mark the
    // active mode.
    states.addState(new int[] {android.R.attr.state_selected}, focusedBackground);
    // StateListDrawable uses the first state that matches, so the empty default state must be
    // added last. White buttons get a LINE border so they stand out on the page.
    states.addState(new int[] {}, surface(context, color, 12, color == WHITE ? LINE : 0));
    button.setBackground(new RippleDrawable(
        ColorStateList.valueOf(color == TEAL ? 0x44FFFFFF : UiColors.RIPPLE), states, null));
    return button;
  }

  /**
   * Adds the view at full width and content height, with the spacing in dp as its top margin.
   */
  private static void addBelow(LinearLayout page, View view, int spacing) {
    var params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(page.getContext(), spacing);
    page.addView(view, params);
  }

  /**
   * The named drawable is looked up at run time, tinted one colour, and hidden from accessibility
   * because the surrounding row carries the label.
   */
  private static ImageView drawerGlyph(Context context, String name, int color) {
    var glyph = new ImageView(context);
    glyph.setImageResource(context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
    glyph.setImageTintList(ColorStateList.valueOf(color));
    glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return glyph;
  }

  /**
   * A white rounded card, with a LINE border when outline is true, that shows a tinted fill and a
   * 2dp TEAL border when focused. The ripple is a translucent TEAL.
   */
  private static Drawable commandSurface(Context context, boolean outline) {
    var states = new StateListDrawable();
    var focused = surface(context, 0xFFEDF1F9, 12, 0);
    focused.setStroke(dp(context, 2), TEAL);
    states.addState(new int[] {android.R.attr.state_focused}, focused);
    states.addState(new int[] {}, surface(context, WHITE, 12, outline ? LINE : 0));
    return new RippleDrawable(ColorStateList.valueOf(0x252F4A94), states, null);
  }

  /**
   * Makes a layout row behave like a button. It is focusable, labelled, and reported to
   * accessibility services as a Button class. A click always dismisses the dialog first, then runs
   * action when it is not null.
   */
  private static void wireCommand(View row, Dialog dialog, String label, Runnable action) {
    row.setFocusable(true);
    row.setContentDescription(label);
    row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override
      public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName(Button.class.getName());
      }
    });
    row.setOnClickListener(view -> {
      dialog.dismiss();
      if (action != null) action.run();
    });
  }

  /**
   * Adds a 15dp muted chevron turned a quarter turn counter-clockwise at the end of a row.
   */
  private static void arrow(Context context, LinearLayout row) {
    var chevron = drawerGlyph(context, "nav_expand", DRAWER_MUTED);
    chevron.setRotation(-90);
    row.addView(chevron, dp(context, 15), dp(context, 15));
  }

  /**
   * Row for the chart that is open now. It only closes the menu, because it is wired with a null
   * action.
   */
  private static View currentChart(Context context, Dialog dialog, String title) {
    var row = new LinearLayout(context);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(context, 14), dp(context, 12), dp(context, 12), dp(context, 12));
    row.setMinimumHeight(dp(context, 66));
    row.setBackground(commandSurface(context, true));
    row.addView(drawerGlyph(context, "nav_map", DRAWER_NAVY), dp(context, 23), dp(context, 23));
    var column = column(context);
    column.setPadding(dp(context, 12), 0, dp(context, 6), 0);
    var kicker = text(context, "КАРТА", 11, DRAWER_MUTED, true);
    kicker.setLetterSpacing(0.13f);
    column.addView(kicker);
    // A null or whitespace-only title shows the fallback text. A named chart is announced as the
    // fallback, a period, then the title.
    var named = title != null && !title.trim().isEmpty();
    var label = named ? title : "Вернуться к карте";
    addBelow(column, text(context, label, 17, DRAWER_NAVY, true), 2);
    row.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    arrow(context, row);
    wireCommand(row, dialog, named ? "Вернуться к карте. " + title : label, null);
    return row;
  }

  /**
   * When compact is true, builds a vertical tile at least 72dp tall with the icon and chevron on
   * top and the label below. Otherwise builds a 52dp horizontal row of icon, label and chevron.
   */
  private static View commandCard(
      Context context, Dialog dialog, String label, String icon, Runnable action, boolean compact) {
    var card = new LinearLayout(context);
    card.setOrientation(compact ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    card.setGravity(compact ? Gravity.CENTER_VERTICAL | Gravity.START : Gravity.CENTER_VERTICAL);
    card.setPadding(dp(context, 13), dp(context, 10), dp(context, 12), dp(context, 10));
    card.setMinimumHeight(dp(context, compact ? 72 : 52));
    card.setBackground(commandSurface(context, true));
    var iconView = drawerGlyph(context, icon, DRAWER_NAVY);
    var labelView = text(context, label, 16, DRAWER_NAVY, true);
    if (compact) {
      var top = new LinearLayout(context);
      top.setGravity(Gravity.CENTER_VERTICAL);
      top.addView(iconView, dp(context, 21), dp(context, 21));
      top.addView(new Space(context), new LinearLayout.LayoutParams(0, 1, 1));
      arrow(context, top);
      card.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      addBelow(card, labelView, 6);
    } else {
      card.addView(iconView, dp(context, 22), dp(context, 22));
      labelView.setPadding(dp(context, 12), 0, dp(context, 6), 0);
      card.addView(labelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      arrow(context, card);
    }
    wireCommand(card, dialog, label, action);
    return card;
  }

  /**
   * Builds and shows a new menu dialog on each call. currentChart may be null or blank, and each
   * Runnable runs after the menu is dismissed.
   */
  static void drawer(
      Activity activity,
      String currentChart,
      Runnable view,
      Runnable maps,
      Runnable tracks,
      Runnable downloads,
      Runnable addPoint,
      Runnable manager,
      Runnable update) {
    var dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    var content = activity.findViewById(android.R.id.content);
    var displayMetrics = activity.getResources().getDisplayMetrics();
    // Before layout the content view reports 0 width and height, so display metrics stand in for
    // the root size.
    var rootWidth = content.getWidth() > 0 ? content.getWidth() : displayMetrics.widthPixels;
    var rootHeight = content.getHeight() > 0 ? content.getHeight() : displayMetrics.heightPixels;
    // The menu is at most 384dp wide and leaves 28dp of the root free, and its height budget is at
    // least 100dp. For example, at density 2 with a 720px root, the width is min(768, 664) =
    // 664px.
    var width = Math.min(dp(activity, 384), rootWidth - dp(activity, 28));
    var maxHeight = Math.max(dp(activity, 100), rootHeight - dp(activity, 24));
    // Cards sit two per row when the menu is at least 293dp wide and font scale is at most 1.2. In
    // the example, 664 / 2 = 332dp, so compact is chosen.
    var compact = width / displayMetrics.density >= 293 && activity.getResources().getConfiguration().fontScale <= 1.2f;

    var menu = new LinearLayout(activity) {
      // Keeps the menu no taller than the available screen height.
      @Override
      protected void onMeasure(int width, int height) {
        // An UNSPECIFIED measure gets maxHeight, and any other gets the smaller limit. Passing
        // AT_MOST lets the ScrollView child shrink and scroll instead of overflowing.
        var heightMode = MeasureSpec.getMode(height);
        var available = heightMode == MeasureSpec.UNSPECIFIED
            ? maxHeight
            : Math.min(maxHeight, MeasureSpec.getSize(height));
        super.onMeasure(width, MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST));
      }
    };
    menu.setOrientation(LinearLayout.VERTICAL);
    menu.setPadding(dp(activity, 20), dp(activity, 10), dp(activity, 20), dp(activity, 18));
    menu.setBackground(surface(activity, WHITE, 26, 0));
    menu.setClipToOutline(true);

    var heading = new LinearLayout(activity);
    heading.setGravity(Gravity.CENTER_VERTICAL);
    var product = text(activity, "EXPERT BOAT", 12, TEAL, true);
    product.setLetterSpacing(0.17f);
    heading.addView(product, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    var close = new ImageButton(activity);
    close.setImageResource(activity.getResources().getIdentifier("nav_close", "drawable", activity.getPackageName()));
    close.setImageTintList(ColorStateList.valueOf(DRAWER_MUTED));
    close.setBackground(commandSurface(activity, false));
    close.setPadding(dp(activity, 13), dp(activity, 13), dp(activity, 13), dp(activity, 13));
    close.setContentDescription("Закрыть меню");
    // The lambda parameter cannot be called view, because drawer already has a parameter with that
    // name.
    close.setOnClickListener(view2 -> dialog.dismiss());
    heading.addView(close, dp(activity, 48), dp(activity, 48));
    menu.addView(heading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    var scroll = new ScrollView(activity);
    scroll.setFillViewport(false);
    scroll.setClipToPadding(false);
    scroll.setVerticalScrollBarEnabled(true);
    var page = column(activity);
    scroll.addView(page);
    menu.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    var title = text(activity, "Меню", 34, DRAWER_NAVY, true);
    title.setLetterSpacing(-0.035f);
    // setAccessibilityHeading exists only from API 28, so older devices skip it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
    page.addView(title);
    addBelow(page, currentChart(activity, dialog, currentChart), 14);

    // labels, icons and actions are parallel arrays read at the same index, so they must keep the
    // same length and order. labels.length drives the loop.
    var labels = new String[] {
        "Вид", "Карты", "Треки", "Загрузка карт", "Поставить точку",
        "Менеджер точек", "Обновить приложение"};
    var icons = new String[] {
        "nav_view", "nav_map", "nav_tracks", "nav_download", "nav_add_point", "nav_points", "nav_download"};
    var actions = new Runnable[] {
        view, maps, tracks, downloads, addPoint, manager, update};
    // In compact mode an even index starts a new row and an odd index joins it with an 8dp start
    // margin. With seven items, index 6 starts a row alone, and its weight gives it the full row
    // width.
    LinearLayout row = null;
    for (int index = 0; index < labels.length; index++) {
      var item = commandCard(activity, dialog, labels[index], icons[index], actions[index], compact);
      if (compact) {
        if (index % 2 == 0) {
          row = new LinearLayout(activity);
          // Disabling baseline alignment lets two cards with different content line up by their
          // tops and stretch to the row height.
          row.setBaselineAligned(false);
          addBelow(page, row, 8);
        }
        var params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        if (index % 2 == 1) params.setMarginStart(dp(activity, 8));
        row.addView(item, params);
      } else {
        addBelow(page, item, 7);
      }
    }

    dialog.setContentView(menu);
    var window = dialog.getWindow();
    // A transparent window background lets the menu's rounded corners show. Removing decor padding
    // keeps the window as wide as the width set below.
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.getDecorView().setPadding(0, 0, 0, 0);
    // With END gravity, x offsets the window 8dp in from the trailing edge. The height wraps the
    // menu, which onMeasure caps.
    window.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
    var parameters = window.getAttributes();
    parameters.width = width;
    parameters.height = WindowManager.LayoutParams.WRAP_CONTENT;
    parameters.x = dp(activity, 8);
    // The animation style is optional; getIdentifier returns 0 when it does not exist, and the
    // window then keeps its default animations.
    var motion = activity.getResources().getIdentifier("DrawerMotion", "style", activity.getPackageName());
    if (motion != 0) parameters.windowAnimations = motion;
    window.setAttributes(parameters);
    MapDialog.matteBackdrop(activity, dialog);
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  /**
   * The download dialog. One page is switched between three states: busy (message only), catalog
   * (area rows only) and a single area's offer. Each state sets visibility for the views it uses.
   */
  static final class Downloads {
    final ImageView cover;
    final TextView area;
    final LinearLayout gallery;
    final Button satellite;
    final Button detail;
    final TextView credit;
    final TextView message;
    final Button action;
    final Button copyRequest;
    final Button previous;
    final Button back;
    final Button remove;
    final LinearLayout areas;
    final AlertDialog dialog;
    /**
     * The area currently shown; showArea compares it by reference.
     */
    private CatalogClient.Area displayed;
    /**
     * True only after busy() and until offerAreas or setAction runs.
     */
    private boolean busy;

    /**
     * Builds the page in display order: area title, mode gallery, cover, credit, message, action
     * buttons, then the area list. It starts in the busy state and creates the dialog without
     * showing it.
     */
    Downloads(Activity activity) {
      var page = column(activity);
      var side = dp(activity, 24);
      page.setPadding(side, 0, side, dp(activity, 8));
      cover = new ImageView(activity);
      // Default cover shown until showPhoto picks another.
      cover.setImageResource(activity.getResources().getIdentifier("samara_cover", "drawable", activity.getPackageName()));
      cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
      cover.setBackground(surface(activity, WHITE, 14, 0));
      cover.setClipToOutline(true);
      cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      area = text(activity, "", 21, PINE, true);
      addBelow(page, area, 4);
      gallery = new LinearLayout(activity);
      gallery.setOrientation(LinearLayout.HORIZONTAL);
      satellite = button(activity, "Спутник", WHITE, TEAL);
      detail = button(activity, "Глубины", WHITE, TEAL);
      // Both mode buttons are centred and split the row in equal halves, each 48dp tall.
      for (var mode : new Button[] {satellite, detail}) {
        mode.setGravity(Gravity.CENTER);
        mode.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
        gallery.addView(mode, new LinearLayout.LayoutParams(0, dp(activity, 48), 1));
      }
      satellite.setOnClickListener(view -> showPhoto(false));
      detail.setOnClickListener(view -> showPhoto(true));
      addBelow(page, gallery, 8);
      var coverParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 146));
      coverParams.topMargin = dp(activity, 8);
      page.addView(cover, coverParams);
      credit = text(activity, "Esri, Vantor, Earthstar Geographics, and the GIS User Community",
          10, SECONDARY, false);
      addBelow(page, credit, 2);

      message = text(activity, "", 15, SECONDARY, false);
      message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
      addBelow(page, message, 5);
      action = button(activity, "", TEAL, WHITE);
      action.setGravity(Gravity.CENTER);
      addBelow(page, action, 14);
      copyRequest = button(activity, "Скопировать номер заявки", WHITE, TEAL);
      copyRequest.setGravity(Gravity.CENTER);
      addBelow(page, copyRequest, 8);
      previous = button(activity, "Открыть сохранённую версию", WHITE, TEAL);
      previous.setGravity(Gravity.CENTER);
      addBelow(page, previous, 8);
      remove = button(activity, "Удалить с устройства", WHITE, PINE);
      remove.setGravity(Gravity.CENTER);
      addBelow(page, remove, 8);
      back = button(activity, "Все участки", WHITE, PINE);
      back.setGravity(Gravity.CENTER);
      back.setVisibility(View.GONE);
      addBelow(page, back, 8);
      areas = column(activity);
      addBelow(page, areas, 4);
      // Area-only views start hidden, so nothing shows before an area is offered.
      cover.setVisibility(View.GONE);
      area.setVisibility(View.GONE);
      gallery.setVisibility(View.GONE);
      credit.setVisibility(View.GONE);
      busy("Загрузка каталога…");

      var scroll = new ScrollView(activity);
      scroll.addView(page);
      dialog = new MapDialog(activity)
          .setTitle("Загрузка карт")
          .setView(scroll)
          .setNegativeButton("Закрыть", null)
          .create();
    }

    /**
     * Switches to one area's offer. The action label is "Открыть" when installed, otherwise
     * "Обновить карту" when a saved version exists, otherwise "Загрузить", and the same download
     * Runnable runs in every case. For example, an area that is not installed, has a saved version
     * and has size 0 gets no message, "Обновить карту", a visible previous button and no remove
     * button.
     */
    void offer(CatalogClient.Area area, boolean installed, Runnable download, Runnable allAreas,
               Runnable openPrevious, long sizeBytes, Runnable delete) {
      areas.removeAllViews();
      showArea(area);
      var size = sizeBytes > 0
          ? Formatter.formatShortFileSize(this.area.getContext(), sizeBytes) : "";
      // setAction runs before the visibility lines below because it clears the area list and
      // resets the copy button.
      setAction(sizeBytes > 0 ? "На устройстве · " + size : "",
          installed ? "Открыть" : openPrevious != null ? "Обновить карту" : "Загрузить", download);
      previous.setVisibility(openPrevious == null ? View.GONE : View.VISIBLE);
      previous.setOnClickListener(openPrevious == null ? null : view -> openPrevious.run());
      remove.setVisibility(sizeBytes > 0 ? View.VISIBLE : View.GONE);
      remove.setOnClickListener(view -> delete.run());
      back.setVisibility(allAreas != null ? View.VISIBLE : View.GONE);
      back.setOnClickListener(allAreas != null ? view -> allAreas.run() : null);
    }

    /**
     * The photo resets to the satellite view only when a different area is chosen or the cover is
     * hidden. Repeated offers for the same area therefore keep the mode the user picked.
     */
    void showArea(CatalogClient.Area selected) {
      var changed = displayed != selected || cover.getVisibility() != View.VISIBLE;
      displayed = selected;
      area.setVisibility(View.VISIBLE);
      area.setText(selected.title);
      if (changed) showPhoto(false);
    }

    /**
     * Reads assets/map-previews/<id>-<layer>.webp. It returns null when the asset cannot be
     * opened, and the stream is closed by try-with-resources.
     */
    private static Bitmap preview(Context context, String id, String layer) {
      var name = "map-previews/" + id + "-" + layer + ".webp";
      try (var input = context.getAssets().open(name)) {
        return BitmapFactory.decodeStream(input);
      } catch (IOException ignored) {
        return null;
      }
    }

    /**
     * Only areas whose id starts with "saratov-" get the two-mode gallery, and the credit shows
     * only in satellite mode. Other areas always show the bundled cover.
     */
    private void showPhoto(boolean detailed) {
      if (displayed == null) return;
      var context = cover.getContext();
      var hasGallery = displayed.id.startsWith("saratov-");
      gallery.setVisibility(hasGallery ? View.VISIBLE : View.GONE);
      credit.setVisibility(hasGallery && !detailed ? View.VISIBLE : View.GONE);
      satellite.setSelected(!detailed);
      detail.setSelected(detailed);
      if (hasGallery) {
        var photo = preview(context, displayed.id, detailed ? "detail" : "satellite");
        // setImageBitmap(null) still leaves an empty drawable, so a missing preview clears it.
        if (photo != null) cover.setImageBitmap(photo);
        else cover.setImageDrawable(null);
      } else {
        cover.setImageResource(context.getResources().getIdentifier(
            "samara_cover", "drawable", context.getPackageName()));
      }
      // The cover hides whenever it ended up with no drawable, so a missing preview leaves no
      // empty box.
      cover.setVisibility(cover.getDrawable() == null ? View.GONE : View.VISIBLE);
      cover.setContentDescription(
          (detailed ? "Глубины и изобаты " : "Область карты ") + displayed.title);
      cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Switches to the catalog list and hides every view used by the single-area and busy states.
     * Rows call open directly, with no ready check.
     */
    void offerAreas(List<CatalogClient.Area> catalog, ToLongFunction<CatalogClient.Area> size,
                    Consumer<CatalogClient.Area> open) {
      busy = false;
      cover.setVisibility(View.GONE);
      area.setVisibility(View.GONE);
      gallery.setVisibility(View.GONE);
      credit.setVisibility(View.GONE);
      action.setVisibility(View.GONE);
      copyRequest.setVisibility(View.GONE);
      previous.setVisibility(View.GONE);
      remove.setVisibility(View.GONE);
      back.setVisibility(View.GONE);
      message.setVisibility(View.GONE);
      areas.removeAllViews();
      addAreas(areas, catalog, size, open);
    }

    boolean isBusy() { return busy; }

    /**
     * Shows only the message, with no area rows or buttons. Cover, title and gallery keep their
     * current visibility.
     */
    void busy(String value) {
      busy = true;
      areas.removeAllViews();
      back.setVisibility(View.GONE);
      copyRequest.setVisibility(View.GONE);
      previous.setVisibility(View.GONE);
      remove.setVisibility(View.GONE);
      message.setVisibility(View.VISIBLE);
      message.setText(value);
      action.setVisibility(View.GONE);
    }

    /**
     * An empty value hides the message. The parameter shadows the field, hence this.action.
     * Previous, remove and back are left as they are, and offer sets them afterwards.
     */
    void setAction(String value, String label, Runnable action) {
      busy = false;
      areas.removeAllViews();
      copyRequest.setVisibility(View.GONE);
      message.setText(value);
      message.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
      this.action.setVisibility(View.VISIBLE);
      this.action.setText(label);
      this.action.setOnClickListener(view -> action.run());
    }

    /** Shows the button that copies the request number to the clipboard. */
    void showRequestNumber(String requestNumber) {
      copyRequest.setOnClickListener(view -> {
        var clipboard = view.getContext().getSystemService(ClipboardManager.class);
        // Without a clipboard service, nothing is copied and no toast appears.
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText("Номер заявки", requestNumber));
        // From Android 13 the system shows its own confirmation when the clipboard changes, so the
        // toast appears only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
          Toast.makeText(
              view.getContext(), "Номер заявки скопирован", Toast.LENGTH_SHORT).show();
        }
      });
      // busy and setAction hide this button again, so callers show it after setting the action.
      copyRequest.setVisibility(View.VISIBLE);
    }
  }
}
