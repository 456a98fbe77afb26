/*
 * Builds the modal dialogs for managing saved points and tracks on top of MapActivity, ChartView
 * and UserMarks. The point list and the track list lead to per-item action menus, which open
 * editors, share requests or delete confirmations. Closing a child dialog reopens its parent
 * through Runnable callbacks such as afterRemove and returnToTracks. Each edit of UserMarks made
 * here runs through activity.updateUserData, and its completion callback receives a null error on
 * success, after which the chart is notified and redrawn. A null ChartView is accepted throughout
 * and only removes the map-related options.
 */
package ru.calveria.cartography;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class UserDataDialogs {

   /**
    * Only static helpers live here, so the private constructor keeps the class from being
    * instantiated.
    */
   private UserDataDialogs() {}

   /**
    * Starts the new-point flow at the chart's waypoint cursor and does nothing without a chart;
    * element 0 is passed on as longitude and element 1 as latitude.
    */
   static void newPoint(MapActivity activity, ChartView view,
                        UserMarks marks) {
      if (view == null)
         return;
      double[] point = view.waypointCursor();
      newPointAt(activity, view, marks, point[0], point[1]);
   }

   /**
    * Clears the cursor, then proposes the lowest free default name. With "Точка 1" and "Точка 2"
    * stored the loop stops at 3, and with only "Точка 2" it gives 1. Names are matched exactly, so
    * a differently cased name blocks nothing. Saving calls marks.addPoint with the captured lon
    * and lat. currentMark and afterClose are null here, so success ends with a toast rather than a
    * return to a list.
    */
   private static void newPointAt(MapActivity activity, ChartView view,
                                  UserMarks marks, double lon,
                                  double lat) {
      view.clearCursor();
      String coordinates = coordinates(lat, lon);
      Set<String> names = new HashSet<>();
      for (UserMarks.Mark loadedPoint : marks.points())
         names.add(loadedPoint.name);
      int number = 1;
      while (names.contains("Точка " + number))
         number++;
      pointEditor(activity, "Новая точка", "Точка " + number,
            coordinates, WaypointSymbol.WAYPOINT, (name, symbol) -> marks.addPoint(name, lon, lat,
               symbol.id), null, null, view);
   }

   /**
    * Lists saved points; clicking a row opens waypointActions with returnToList true, so that menu
    * can reopen this list. The list is read once, and the click handler indexes that snapshot
    * rather than the current store.
    */
   static void points(MapActivity activity, ChartView view,
                      UserMarks marks) {
      List<UserMarks.Mark> points = marks.points();
      AlertDialog.Builder dialog = new MapDialog(activity)
            .setTitle("Мои точки")
            .setNegativeButton("Закрыть", null);
      // An empty store shows only a message. The hint about the map centre is added only when a
      // chart exists, because the centre button below needs one.
      if (points.isEmpty())
         dialog.setMessage(view == null ?
               "Пока нет сохранённых точек." :
               "Пока нет сохранённых точек. " +
                     "Новая точка появится в центре карты.");
      else
         dialog.setAdapter(new ArrayAdapter<UserMarks.Mark>(activity,
               android.R.layout.simple_list_item_1, points) {
            @Override
            public View getView(int position, View old,
                                ViewGroup parent) {
               // Reuses the stock single-line item layout but lets it wrap to two lines: the name,
               // then the symbol label and formatted coordinates. A 26 dp symbol icon sits on the
               // left with 12 dp of padding.
               TextView row = (TextView) super.getView(position, old,
                     parent);
               UserMarks.Mark mark = getItem(position);
               WaypointSymbol symbol = WaypointSymbol.fromId(
                     mark.symbol);
               row.setSingleLine(false);
               row.setTextSize(15);
               row.setText(mark.name + "\n" + symbol.label + " · " +
                     coordinates(mark.lat, mark.lon));
               row.setCompoundDrawables(icon(activity, symbol, 26),
                     null, null, null);
               row.setCompoundDrawablePadding(dp(activity, 12));
               return row;
            }
         }, (clicked, selected) -> waypointActions(activity, view,
               marks, points.get(selected), true));
      // Creates the point at the chart centre instead of the cursor, going through the same naming
      // and editor path.
      if (view != null)
         dialog.setPositiveButton("Точка в центре",
               (clicked, selected) -> newPointAt(activity, view,
                     marks, view.centerLongitude(),
                     view.centerLatitude()));
      dialog.show();
   }

   static void waypointActions(MapActivity activity, ChartView view,
                               UserMarks marks,
                               UserMarks.Mark mark) {
      waypointActions(activity, view, marks, mark, false);
   }

   /**
    * Builds three parallel lists of labels, icon resource names and actions. They must stay the
    * same length and order, since the adapter and the click handler index them by position. With
    * returnToList true, afterRemove reopens the point list and is also passed as the close
    * callback of the editor and of the delete dialog; otherwise it is null.
    */
   private static void waypointActions(MapActivity activity, ChartView view,
                                       UserMarks marks,
                                       UserMarks.Mark mark,
                                       boolean returnToList) {
      Runnable afterRemove = returnToList ?
            () -> points(activity, view, marks) : null;
      List<String> labels = new ArrayList<>();
      List<String> iconNames = new ArrayList<>();
      List<Runnable> actions = new ArrayList<>();
      // Following and showing on the map need a chart; the show-on-map entry is added only when
      // the menu was opened from the list.
      if (view != null) {
         // The label and icon are fixed when the menu is built, but the action checks isFollowing
         // again when it runs, so it toggles according to the state at tap time.
         labels.add(view.isFollowing(mark) ?
               "Прекратить следование" : "Следовать");
         iconNames.add(view.isFollowing(mark) ?
               "nav_stop" : "nav_follow");
         actions.add(() -> {
            if (view.isFollowing(mark))
               view.stopFollowing();
            else
               view.followWaypoint(mark);
         });
         if (returnToList) {
            labels.add("Показать на карте");
            iconNames.add("nav_map");
            actions.add(() -> view.centerOn(mark.lon, mark.lat));
         }
      }
      labels.add("Изменить");
      iconNames.add("nav_edit");
      // Editing keeps the mark's coordinates and changes only its name and symbol through
      // marks.updatePoint. The old mark is passed on so the chart can be told which mark replaced
      // it.
      actions.add(() -> pointEditor(activity, "Изменить точку",
            mark.name, coordinates(mark.lat, mark.lon),
            WaypointSymbol.fromId(mark.symbol),
            (name, symbol) -> marks.updatePoint(mark, name,
                  symbol.id), mark, afterRemove, view));
      labels.add("Поделиться");
      iconNames.add("nav_share");
      actions.add(() -> sharePoint(activity, mark));
      labels.add("Удалить");
      iconNames.add("nav_delete");
      // After a successful removal the chart is notified with a null replacement for the mark.
      actions.add(() -> confirmDelete(activity,
            "Удалить «" + mark.name + "»?\n" +
                  coordinates(mark.lat, mark.lon),
            () -> marks.removePoint(mark),
            () -> {
               if (view != null)
                  view.waypointChanged(mark, null);
            }, afterRemove, view));
      ArrayAdapter<String> menu =
            new ArrayAdapter<String>(activity,
                  android.R.layout.simple_list_item_1, labels) {
            @Override
            public View getView(int position, View old,
                                ViewGroup parent) {
               TextView row = (TextView) super.getView(position, old,
                     parent);
               // Icons are looked up by resource name each time a row is drawn. They are sized to
               // 21 dp and set as a relative start drawable, so they follow the layout direction.
               Drawable icon = activity.getDrawable(activity
                     .getResources()
                     .getIdentifier(iconNames.get(position),
                           "drawable", activity.getPackageName()));
               int size = dp(activity, 21);
               icon.setBounds(0, 0, size, size);
               row.setCompoundDrawablesRelative(icon, null, null,
                     null);
               row.setCompoundDrawablePadding(dp(activity, 14));
               row.setTextSize(16);
               row.setTextColor(UiColors.NAVY);
               return row;
            }
         };
      AlertDialog.Builder dialog = new MapDialog(activity)
            .setTitle(mark.name)
            .setIcon(icon(activity,
                  WaypointSymbol.fromId(mark.symbol), 26))
            .setAdapter(menu, (clicked, selected) -> {
               // The store may have changed while the menu was open. The action runs only if the
               // mark is still in the list, matched by List.contains. Otherwise a short toast
               // appears, and the point list is reopened when the menu came from it.
               if (marks.points().contains(mark))
                  actions.get(selected).run();
               else {
                  Toast.makeText(activity,
                        "Точка была изменена или удалена",
                        Toast.LENGTH_SHORT).show();
                  if (afterRemove != null)
                     afterRemove.run();
               }
            });
      // From the list, both Back and cancelling return to the list; afterRemove is non-null in
      // this branch because returnToList is true.
      if (returnToList)
         dialog.setNegativeButton("Назад",
               (clicked, selected) -> afterRemove.run())
               .setOnCancelListener(stopped -> afterRemove.run());
      else
         dialog.setNegativeButton("Закрыть", null);
      dialog.show();
   }

   /**
    * Sends the name and a geo URI as plain text through the system chooser. If no activity can
    * handle it, a short toast is shown instead of the exception propagating.
    */
   private static void sharePoint(MapActivity activity,
                                  UserMarks.Mark mark) {
      Intent request = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, mark.name)
            .putExtra(Intent.EXTRA_TEXT,
                  mark.name + "\n" + geoUri(mark));
      try {
         activity.startActivity(Intent.createChooser(request,
               "Поделиться точкой"));
      } catch (ActivityNotFoundException failed) {
         Toast.makeText(activity,
               "Системное меню отправки недоступно",
               Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * Builds a geo URI that repeats the point as the query. BigDecimal prints values without an
    * exponent or trailing zeros: lat 55.75 and lon 10.0 give geo:55.75,10?q=55.75,10, where 10.0
    * becomes "10" rather than "10.0" or "1E+1".
    */
   static String geoUri(UserMarks.Mark mark) {
      String latitude = BigDecimal.valueOf(mark.lat)
            .stripTrailingZeros().toPlainString();
      String longitude = BigDecimal.valueOf(mark.lon)
            .stripTrailingZeros().toPlainString();
      return "geo:" + latitude + "," + longitude + "?q=" + latitude +
            "," + longitude;
   }

   /**
    * Shows a scrollable form with the coordinate text, a pre-filled and pre-selected name field,
    * and a symbol grid. The chosen symbol lives in a one-element array shared with the click
    * handlers in addSymbols. The positive button gets no listener at build time; it is wired in
    * onShow, so a failed check or save leaves the dialog open. afterClose runs on Cancel and on
    * cancelling. On success it runs only if it is non-null and the chart, if any, is still
    * attached.
    */
   private static void pointEditor(MapActivity activity, String title,
                                   String name, String coordinates,
                                   WaypointSymbol selectedSymbol,
                                   PointAction saveAction,
                                   UserMarks.Mark currentMark,
                                   Runnable afterClose,
                                   ChartView view) {
      ScrollView panel = new ScrollView(activity);
      LinearLayout content = new LinearLayout(activity);
      content.setOrientation(LinearLayout.VERTICAL);
      content.setPadding(dp(activity, 20), dp(activity, 8),
            dp(activity, 20), dp(activity, 8));
      content.setFocusableInTouchMode(true);
      panel.addView(content);
      TextView coordinate = new TextView(activity);
      coordinate.setText(coordinates);
      content.addView(coordinate);
      EditText value = new EditText(activity);
      value.setSingleLine();
      value.setHint("Название точки");
      value.setText(name);
      value.selectAll();
      content.addView(value);
      TextView symbolLabel = new TextView(activity);
      symbolLabel.setText("Значок точки");
      symbolLabel.setTextColor(UiColors.NAVY);
      symbolLabel.setPadding(0, dp(activity, 12), 0, dp(activity, 6));
      content.addView(symbolLabel);
      WaypointSymbol[] symbol = new WaypointSymbol[] {selectedSymbol};
      addSymbols(activity, content, symbol);
      AlertDialog dialog = new MapDialog(activity)
            .setTitle(title).setView(panel)
            .setNegativeButton("Отмена", (clicked, selected) -> {
               if (afterClose != null)
                  afterClose.run();
            }).setPositiveButton("Сохранить", null)
            .setOnCancelListener(canceled -> {
               if (afterClose != null)
                  afterClose.run();
            }).create();
      // getButton returns the button only once the dialog is shown, so the listener is attached in
      // the show listener. Setting it directly replaces AlertDialog's default dismiss-on-click.
      dialog.setOnShowListener(shown -> dialog.getButton(
            DialogInterface.BUTTON_POSITIVE).setOnClickListener(save -> {
         String pointName = value.getText().toString().trim();
         // A blank or whitespace-only name is rejected in place with an error on the field.
         if (pointName.isEmpty()) {
            value.setError("Введите название");
            return;
         }
         // While saving, both buttons and Back are disabled, so the dialog can close only through
         // the completion callback. On error they are re-enabled and the message is shown on the
         // name field.
         dialog.getButton(DialogInterface.BUTTON_POSITIVE)
               .setEnabled(false);
         dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
               .setEnabled(false);
         dialog.setCancelable(false);
         // The symbol is captured now, so taps on the grid after Save do not change the save
         // already in flight.
         WaypointSymbol chosen = symbol[0];
         // saved receives the mark returned by saveAction; the completion callback reads it to
         // tell the chart which mark replaced currentMark.
         UserMarks.Mark[] saved = new UserMarks.Mark[1];
         activity.updateUserData(() -> saved[0] =
               saveAction.run(pointName, chosen), error -> {
            if (error != null) {
               dialog.setCancelable(true);
               dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                     .setEnabled(true);
               dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                     .setEnabled(true);
               value.setError(error);
            } else {
               dialog.dismiss();
               if (view != null) {
                  if (currentMark != null)
                     view.waypointChanged(currentMark, saved[0]);
                  view.invalidate();
               }
               // A new point, which has no afterClose, gets a long confirmation toast with its
               // name and coordinates. Otherwise control returns to the caller's dialog, unless
               // the chart has left the window.
               if (afterClose == null)
                  Toast.makeText(activity,
                        "Сохранена «" + pointName + "»\n" +
                              coordinates,
                        Toast.LENGTH_LONG).show();
               else if (view == null || view.isAttachedToWindow())
                  afterClose.run();
            }
         });
      }));
      dialog.show();
   }

   /**
    * Lays out one button per WaypointSymbol. Rows have 4 columns when the screen is at least 385
    * dp wide and the font scale is at most 1.15, else 2 columns. With, say, 7 symbols in 2 columns
    * the rows hold 2, 2, 2 and 1 buttons. Equal weights give every button the same width.
    * selected[0] holds the shared choice: each tap writes it, then refresh restyles every button.
    */
   private static void addSymbols(Context context, LinearLayout parent,
                                  WaypointSymbol[] selected) {
      WaypointSymbol[] symbols = WaypointSymbol.values();
      Button[] buttons = new Button[symbols.length];
      Configuration configuration = context.getResources()
            .getConfiguration();
      int columns = configuration.screenWidthDp >= 385 &&
            configuration.fontScale <= 1.15f ? 4 : 2;
      // Rebuilds every background on each call, because the default-state tile depends on
      // selection. The focused state always uses the highlighted tile, and a ripple is layered
      // over both states. The content description appends the selected marker for accessibility.
      Runnable refresh = () -> {
         for (int i = 0; i < symbols.length; i++) {
            boolean isSelected = selected[0] == symbols[i];
            Button button = buttons[i];
            button.setSelected(isSelected);
            button.setTextColor(isSelected ? UiColors.BLUE : UiColors.NAVY);
            button.setContentDescription(symbols[i].label +
                  (isSelected ? ", выбран" : ""));
            StateListDrawable background = new StateListDrawable();
            background.addState(
                  new int[] {android.R.attr.state_focused},
                  tile(context, true, true));
            background.addState(new int[0],
                  tile(context, isSelected, false));
            button.setBackground(new RippleDrawable(
                  ColorStateList.valueOf(UiColors.RIPPLE),
                  background, null));
         }
      };
      LinearLayout row = null;
      for (int i = 0; i < symbols.length; i++) {
         // A new row starts at each multiple of columns. Because i = 0 always starts one, row is
         // non-null before the first addView.
         if (i % columns == 0) {
            row = new LinearLayout(context);
            parent.addView(row, new LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.MATCH_PARENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT));
         }
         WaypointSymbol symbol = symbols[i];
         Button button = new Button(context);
         buttons[i] = button;
         button.setAllCaps(false);
         button.setTextSize(12);
         button.setText(symbol.label);
         button.setGravity(Gravity.CENTER);
         button.setMinimumWidth(0);
         button.setMinWidth(0);
         button.setPadding(dp(context, 2), dp(context, 7),
               dp(context, 2), dp(context, 7));
         button.setCompoundDrawablePadding(dp(context, 3));
         button.setCompoundDrawables(null, icon(context, symbol, 25),
               null, null);
         // Each listener captures its own symbol, so a tap records that symbol and restyles the
         // whole grid.
         button.setOnClickListener(clicked -> {
            selected[0] = symbol;
            refresh.run();
         });
         LinearLayout.LayoutParams layout =
               new LinearLayout.LayoutParams(0,
                     LinearLayout.LayoutParams.WRAP_CONTENT, 1);
         int margin = dp(context, 2);
         layout.setMargins(margin, margin, margin, margin);
         row.addView(button, layout);
      }
      // Initial styling: the buttons have no custom background until refresh has run once.
      refresh.run();
   }

   /**
    * Draws a rounded 10 dp tile. The stroke is 2 dp when selected or focused, else 1 dp. Its
    * colour prefers focus (navy) over selection (blue) over the plain border.
    */
   private static GradientDrawable tile(Context context, boolean selected,
                                        boolean focused) {
      GradientDrawable tile = new GradientDrawable();
      tile.setCornerRadius(dp(context, 10));
      tile.setColor(selected ? UiColors.SELECTED : UiColors.SURFACE);
      tile.setStroke(dp(context, selected || focused ? 2 : 1),
            focused ? UiColors.NAVY : selected ? UiColors.BLUE : UiColors.BORDER);
      return tile;
   }

   /**
    * Takes the symbol's drawable tinted blue and gives it square bounds, which
    * setCompoundDrawables needs because it uses the bounds as given.
    */
   private static Drawable icon(Context context, WaypointSymbol symbol,
                                int sizeDp) {
      Drawable result = symbol.drawable(UiColors.BLUE);
      int size = dp(context, sizeDp);
      result.setBounds(0, 0, size, size);
      return result;
   }

   /**
    * Converts dp to pixels, rounded to the nearest integer: 12 dp at density 2.75 gives 33 px.
    */
   private static int dp(Context context, int value) {
      return Math.round(value *
            context.getResources().getDisplayMetrics().density);
   }

   /**
    * Lists tracks by name and always offers GPX import. Recording controls appear only with a
    * chart. Their label reflects whether TrackRecorderService reports recording at the time the
    * dialog is built. The click handler indexes the tracks list read once here.
    */
   static void tracks(MapActivity activity, ChartView view,
                      UserMarks marks) {
      List<UserMarks.Track> tracks = marks.tracks();
      AlertDialog.Builder dialog = new MapDialog(activity)
            .setTitle("Мои треки")
            .setPositiveButton("Импорт GPX",
                  (clicked, selected) -> activity.chooseTrack())
            .setNegativeButton("Закрыть", null);
      if (view != null)
         dialog.setNeutralButton(TrackRecorderService
               .isRecording(activity) ? "Завершить запись" :
               "Записать трек", (clicked, selected) ->
               activity.toggleTrackRecording());
      if (tracks.isEmpty())
         dialog.setMessage(
               "Запишите трек или откройте присланный GPX.");
      else {
         String[] names = new String[tracks.size()];
         for (int i = 0; i < names.length; i++)
            names[i] = tracks.get(i).name;
         dialog.setItems(names, (clicked, selected) ->
               trackActions(activity, view, marks,
                     tracks.get(selected)));
      }
      dialog.show();
   }

   /**
    * Uses parallel label and action lists, as the point menu does. Back, cancelling, renaming and
    * deleting all lead back to the track list through returnToTracks, which reads the store again.
    */
   private static void trackActions(MapActivity activity,
                                    ChartView view, UserMarks marks,
                                    UserMarks.Track track) {
      Runnable returnToTracks = () -> tracks(activity, view, marks);
      List<String> labels = new ArrayList<>();
      List<Runnable> actions = new ArrayList<>();
      if (view != null) {
         labels.add("Показать на карте");
         actions.add(() -> view.centerOn(track.firstLon,
               track.firstLat));
         labels.add("Вернуться по треку");
         actions.add(() -> view.returnAlong(track));
      }
      labels.add("Переименовать");
      actions.add(() -> renameTrack(activity, view, marks, track,
            returnToTracks));
      labels.add("Отправить");
      actions.add(() -> activity.sendTrack(track, true));
      labels.add("Сохранить GPX");
      actions.add(() -> activity.sendTrack(track, false));
      labels.add("Удалить");
      // Removal looks up the track's position when it runs. If the track is no longer in the list,
      // currentIndex throws an IOException whose message is shown as a toast, so nothing at the
      // old index is deleted.
      actions.add(() -> confirmDelete(activity, "Удалить «" +
            track.name + "»?", () ->
            marks.removeTrack(currentIndex(marks.tracks(), track)),
            () -> {
               if (view != null)
                  view.trackChanged(track, null);
            }, returnToTracks, view));
      new MapDialog(activity).setTitle(track.name).setItems(
            labels.toArray(new String[0]), (clicked, selected) ->
                  actions.get(selected).run())
            .setNegativeButton("Назад",
                  (clicked, selected) -> returnToTracks.run())
            .setOnCancelListener(stopped -> returnToTracks.run())
            .show();
   }

   /**
    * Renames a track in a single field limited to 120 characters. Unlike the point editor, the
    * dialog closes on both success and failure. Cancel or cancelling returns to the track's menu,
    * and completion returns to the track list.
    */
   private static void renameTrack(MapActivity activity,
                                   ChartView view, UserMarks marks,
                                   UserMarks.Track track,
                                   Runnable returnToTracks) {
      EditText value = new EditText(activity);
      value.setSingleLine(true);
      value.setText(track.name);
      value.setSelectAllOnFocus(true);
      value.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(120)});
      LinearLayout container = new LinearLayout(activity);
      int padding = dp(activity, 24);
      container.setPadding(padding, 0, padding, 0);
      container.addView(value, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
      AlertDialog dialog = new MapDialog(activity)
            .setTitle("Название трека").setView(container)
            .setNegativeButton("Отмена", (clicked, selected) ->
                  trackActions(activity, view, marks, track))
            .setOnCancelListener(stopped ->
                  trackActions(activity, view, marks, track))
            .setPositiveButton("Сохранить", null).create();
      // show must come before getButton, which returns the button only after the dialog is shown.
      dialog.show();
      dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener(rename -> {
         String name = value.getText().toString().trim();
         if (name.isEmpty()) {
            value.setError("Введите название");
            return;
         }
         // Cancel and Back are shut off too while saving, so only the completion leaves the dialog.
         rename.setEnabled(false);
         dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
         dialog.setCancelable(false);
         UserMarks.Track[] renamed = new UserMarks.Track[1];
         activity.updateUserData(() -> renamed[0] =
               marks.renameTrack(track, name), error -> {
            dialog.dismiss();
            // On failure the error becomes a long toast. On success the chart swaps the old track
            // for the renamed one when a chart exists.
            if (error != null)
               Toast.makeText(activity, error,
                     Toast.LENGTH_LONG).show();
            else if (view != null)
               view.trackChanged(track, renamed[0]);
            returnToTracks.run();
         });
      });
   }

   /**
    * Uses Locale.ROOT so the decimal separator is always a dot, with five decimals and a
    * hemisphere suffix chosen by sign. Zero counts as north or east. For example, lat -33.5 and
    * lon 18.4 give "33.50000° ю. ш., 18.40000° в. д.".
    */
   private static String coordinates(double latitude,
                                     double longitude) {
      return String.format(Locale.ROOT,
            "%.5f° %s, %.5f° %s",
            Math.abs(latitude), latitude < 0 ? "ю. ш." : "с. ш.",
            Math.abs(longitude), longitude < 0 ? "з. д." : "в. д.");
   }

   /**
    * Finds the element by equals. A missing element throws an IOException, so inside an Action the
    * failure takes the same error path as any other IOException.
    */
   private static <T> int currentIndex(List<T> values,
                                       T expected) throws IOException {
      int result = values.indexOf(expected);
      if (result < 0)
         throw new IOException(
               "Список изменился. Выберите запись заново.");
      return result;
   }

   /**
    * Asks before running removal through updateUserData. On success afterRemoval runs; on failure
    * a long toast shows the error. In both cases the chart is redrawn, and afterClose reopens the
    * caller's dialog if the chart, when present, is still attached. Cancel and cancelling also run
    * afterClose.
    */
   private static void confirmDelete(MapActivity activity,
                                     String message, Action removal,
                                     Runnable afterRemoval,
                                     Runnable afterClose,
                                     ChartView view) {
      new MapDialog(activity)
            .setTitle("Подтвердите удаление")
            .setMessage(message)
            .setNegativeButton("Отмена", (clicked, selected) -> {
               if (afterClose != null)
                  afterClose.run();
            }).setOnCancelListener(stopped -> {
         if (afterClose != null)
            afterClose.run();
      }).setPositiveButton("Удалить", (clicked, selected) ->
            activity.updateUserData(removal, error -> {
               if (error != null)
                  Toast.makeText(activity, error,
                        Toast.LENGTH_LONG).show();
               else if (afterRemoval != null)
                  afterRemoval.run();
               if (view != null)
                  view.invalidate();
               if (afterClose != null && (view == null ||
                     view.isAttachedToWindow()))
                  afterClose.run();
            })).show();
   }

   /**
    * A unit of work that may fail with IOException; confirmDelete hands one to updateUserData.
    */
   interface Action {
      void run() throws IOException;
   }

   /**
    * Stores a point under the given name and symbol and returns the stored mark, which the editor
    * passes to the chart as the replacement.
    */
   private interface PointAction {
      UserMarks.Mark run(String name, WaypointSymbol symbol)
            throws IOException;
   }
}
