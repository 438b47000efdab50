package com.melvovio.app.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.TCActivity;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DataHintCell;

import java.util.List;
import java.util.UUID;

/**
 * View helpers of the screens: tinted icons, row backgrounds, rows appended to a screen, texts,
 * colours and fonts. A screen's rows go into its content layout: the view with id container inside
 * the root view, or the root itself when it has none.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    /** The typefaces of the app's texts. */
    public static class Fonts {
        /**
         * Views take these values when they are styled, so changing them later only affects views
         * styled afterwards.
         */
        public static Typeface regular = Typeface.DEFAULT;
        public static Typeface bold = Typeface.DEFAULT_BOLD;
    }

    // Icons

    /**
     * The drawable of the resource with the colour laid over it. The filter goes on the resource's
     * shared state (no mutate()), so every later copy of that resource shows the colour too, as
     * LauncherPermissionsFragment expects of its page markers.
     */
    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        return tint(ContextCompat.getDrawable(context, drawableRes), color);
    }

    /**
     * All these names return getTintedDrawable's result, including its effect on the resource's
     * shared state.
     */
    public static Drawable getIcon(Context context, int drawableRes, int color) {
        return getTintedDrawable(context, drawableRes, color);
    }

    public static Drawable tintDrawable(Context context, int drawableRes, int color) {
        return getTintedDrawable(context, drawableRes, color);
    }

    public static Drawable tintedIcon(Context context, int drawableRes, int color) {
        return getTintedDrawable(context, drawableRes, color);
    }

    public static Drawable iconDrawable(Context context, int drawableRes, int color) {
        return getTintedDrawable(context, drawableRes, color);
    }

    public static Drawable createIconDrawable(Context context, int drawableRes, int color) {
        return getTintedDrawable(context, drawableRes, color);
    }

    /** The same with the colour as its value (#RRGGBB), e.g. an appearance value; black when none. */
    public static Drawable createIconDrawable(Context context, int drawableRes, String color) {
        // parseColor accepts "#RRGGBB", "#AARRGGBB" and colour names. Any other text throws
        // IllegalArgumentException.
        return createIconDrawable(context, drawableRes, StringUtils.isEmpty(color) ? Color.BLACK : Color.parseColor(color));
    }

    public static Drawable createOverlayDrawable(Context context, int drawableRes, int color) {
        return getTintedDrawable(context, drawableRes, color);
    }

    public static Drawable getColoredDrawable(Context context, int drawableRes, int color) {
        return getTintedDrawable(context, drawableRes, color);
    }

    public static Drawable tintIcon(Context context, int drawableRes, int color) {
        return getTintedDrawable(context, drawableRes, color);
    }

    /** Lays the colour over the drawable's own shapes and returns it. */
    public static Drawable tint(Drawable drawable, int color) {
        // SRC_IN keeps the drawable's alpha and replaces its colour, so transparent areas stay
        // transparent.
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return drawable;
    }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        return tint(drawable, color);
    }

    // Backgrounds

    /** The background of a tappable row: white, light grey while pressed. */
    public static Drawable getCellBackground() {
        // A new drawable is built on every call, so each row keeps its own pressed state.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFFDDDDDD));
        // The empty state matches every state. It must come last, because the first matching state
        // wins, and otherwise the pressed grey would never show.
        background.addState(new int[0], new ColorDrawable(Color.WHITE));
        return background;
    }

    public static Drawable getRowBackground() {
        return getCellBackground();
    }

    public static Drawable defaultBackground() {
        return getCellBackground();
    }

    public static Drawable getDefaultBackground() {
        return getCellBackground();
    }

    public static Drawable actionBackground() {
        return getCellBackground();
    }

    public static Drawable getTransparentDrawable() {
        return new ColorDrawable(Color.TRANSPARENT);
    }

    /** A plain area of the colour. */
    public static Drawable getBackgroundDrawable(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        return background;
    }

    public static Drawable createBackgroundDrawable(int color) {
        return getBackgroundDrawable(color);
    }

    // Rows appended to a screen

    /** A layout of its own for a block of the screen (its caller sets its size), appended to the rows. */
    public static LinearLayout getContentLayout(View root) {
        return addContainer(root);
    }

    private static ViewGroup content(View root) {
        View container = root.findViewById(R.id.container);
        // A root without a container view must itself be a ViewGroup, or this cast throws
        // ClassCastException.
        return (ViewGroup) (container != null ? container : root);
    }

    /** Appends a row with the icon (none: no icon) and the text; tapping it calls the listener. */
    public static Cell addCell(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
        Cell cell = new Cell(root.getContext(), text, icon);
        if (listener != null) {
            cell.setOnClickListener(listener);
        }
        cell.setBackgroundDrawable(getCellBackground());
        content(root).addView(cell, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return cell;
    }

    public static Cell addCell(View root, CharSequence text, View.OnClickListener listener) {
        return addCell(root, text, listener, null);
    }

    /** A row whose badge shows the count when it is above 0. */
    public static Cell addCell(View root, CharSequence text, View.OnClickListener listener, int badgeCount, Drawable icon) {
        // A count of 0 or below shows no badge.
        return badge(addCell(root, text, listener, icon), badgeCount > 0 ? String.valueOf(badgeCount) : null);
    }

    /** A row whose badge shows the text (none: no badge). */
    public static Cell addBadgeCell(View root, String text, View.OnClickListener listener, Drawable icon, String badge) {
        return badge(addCell(root, text, listener, icon), badge);
    }

    private static Cell badge(Cell cell, String badge) {
        // With no badge text, the badge view is left as the Cell made it.
        if (badge != null) {
            cell.badgeView.setText(badge);
            cell.badgeView.setVisibility(View.VISIBLE);
        }
        return cell;
    }

    public static Cell addIconCell(ViewGroup root, String text, View.OnClickListener listener, Drawable icon) {
        return addCell(root, text, listener, icon);
    }

    public static View addAgendaCell(View root, String text, View.OnClickListener listener, Drawable icon) {
        return addCell(root, text, listener, icon);
    }

    public static View addActionRow(View root, String text, View.OnClickListener listener, Drawable icon) {
        return addCell(root, text, listener, icon);
    }

    public static LinearLayout addRow(View root, CharSequence text) {
        return addCell(root, text, null, null);
    }

    public static LinearLayout addRow(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
        return addCell(root, text, listener, icon);
    }

    public static View addButton(View root, String text, View.OnClickListener listener, Drawable icon) {
        return addCell(root, text, listener, icon);
    }

    public static View actionCard(View root, String text, View.OnClickListener listener, Drawable icon) {
        return addCell(root, text, listener, icon);
    }

    public static View agendaActionCard(View root, String text, View.OnClickListener listener, Drawable icon) {
        return addCell(root, text, listener, icon);
    }

    public static View addOverlay(View root, String text, View.OnClickListener listener, Drawable icon) {
        return addCell(root, text, listener, icon);
    }

    /** A row showing HTML, whose links can be followed. */
    public static Cell addHtmlCell(View root, Spanned html) {
        Cell cell = addCell(root, html, null, null);
        // Without LinkMovementMethod, links are styled but do not react to taps.
        cell.textView.setMovementMethod(LinkMovementMethod.getInstance());
        return cell;
    }

    /** Appends a section header: the text, bold, on the separator colours. */
    public static void addHeader(String text, View root) {
        TextView header = new TextView(root.getContext());
        // 12 dp on the sides and top, half of that (6 dp) at the bottom.
        int padding = dpToPx(12);
        header.setPadding(padding, padding, padding, padding / 2);
        header.setText(text);
        header.setTypeface(Fonts.bold);
        header.setTextColor(Localization.getColor("separatorTextColor"));
        header.setBackgroundColor(Localization.getColor("seperatorBackgroundColor"));
        content(root).addView(header, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Appends an empty vertical layout for rows added later, and returns it. */
    public static LinearLayout addContainer(View root) {
        LinearLayout container = new LinearLayout(root.getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        content(root).addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;
    }

    public static void addToContainer(View root, View child) {
        content(root).addView(child);
    }

    public static void addView(View root, View child) {
        addToContainer(root, child);
    }

    /**
     * Appends the row that puts the item in the user's favourites (table personal, type
     * 'confbag', table_value the item's table) or takes it out again, when the event has a
     * favourites module (type 42): its title is the row's text, a star shows whether the item is
     * in. Changes are marked unsynced, for the next sync to send.
     */
    public static void addFavorite(Fragment fragment, String type, final String id, View root, boolean fromAgenda) {
        final String eventId = Event.getInstance().getId();
        // When the event has several favourites modules, the first row's title is used.
        List<DataRecord> modules = DatabaseHelper.rawQuery("SELECT title FROM launchers WHERE eventid = ? AND moduletypeid = '42'", new String[]{eventId});
        // As when a scanned session is added: a session must allow it.
        if (modules.isEmpty() || type.equals("session") && DatabaseHelper.getRow("sessions", "id", id).get("allowAddToConfbag", "0").equals("0")) {
            return;
        }
        // The table name is the type plus "s", e.g. "session" gives {"sessions", id}. It is
        // matched against table_value.
        final String[] key = {type + "s", id};
        final Cell cell = addCell(root, modules.get(0).get("title"), null, null);
        cell.setIcon(ContextCompat.getDrawable(root.getContext(), isFavorite(key) ? android.R.drawable.star_on : android.R.drawable.star_off), false);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleFavorite returns true when the item is now in, so this "in" is true when
                // it is now out. That is why true picks star_off.
                boolean in = !toggleFavorite(key, eventId);
                cell.setIcon(ContextCompat.getDrawable(v.getContext(), in ? android.R.drawable.star_off : android.R.drawable.star_on), false);
            }
        });
    }

    /** Puts the item ({table, id}) in the conference bag or takes it out, for the next sync; true when it is in. */
    static boolean toggleFavorite(String[] key, String eventId) {
        // The state is read before the write, to choose the new deleted value.
        boolean in = isFavorite(key);
        ContentValues values = new ContentValues();
        // Removal keeps the row with deleted "1", so the sync can send it. Every change resets
        // synced to "0".
        values.put("deleted", in ? "1" : "0");
        values.put("synced", "0");
        // update returns the number of rows changed. 0 means the item never had a row, so one is
        // inserted with a new id.
        if (DatabaseHelper.getDatabase().update("personal", values, "type = 'confbag' AND table_value = ? AND tableid = ?", key) == 0) {
            values.put("id", UUID.randomUUID().toString());
            values.put("appid", Logger.appId);
            values.put("eventid", eventId);
            values.put("table_value", key[0]);
            values.put("tableid", key[1]);
            values.put("type", "confbag");
            DatabaseHelper.insert("personal", values);
        }
        // The new state: true when the item is now in the bag.
        return !in;
    }

    static boolean isFavorite(String[] key) {
        // Rows marked deleted "1" do not count.
        return !DatabaseHelper.rawQuery("SELECT id FROM personal WHERE type = 'confbag' AND deleted = '0' AND table_value = ? AND tableid = ?", key).isEmpty();
    }

    public static void addFavorite(Fragment fragment, String type, String id, View root) {
        addFavorite(fragment, type, id, root, false);
    }

    /** The item's extra fields (its metavalues other than images): a row each, "type: value". */
    public static void addSessionExtras(Fragment fragment, String type, String id, View root, boolean fromAgenda) {
        // parentType is the type as given, e.g. "session". Rows follow the query's order.
        for (DataRecord extra : DatabaseHelper.rawQuery("SELECT type, value FROM metavalues WHERE parentType = ? AND parentId = ? AND type != 'image'", new String[]{type, id})) {
            addRow(root, extra.get("type") + ": " + extra.get("value"));
        }
    }

    public static void setupTracking(Fragment fragment, String type, String id, View root) {
        addFavorite(fragment, type, id, root, false);
    }

    /**
     * Appends a row per stored extra field of the item (rows of the table whose column holds the
     * id): its name and value. The rows are read-only; both callers pass editable false.
     */
    public static void setupMetaFields(Fragment fragment, String table, String column, String id, View root, boolean editable) {
        // With no id there is nothing to look up, so no rows are added.
        if (id == null) {
            return;
        }
        for (DataRecord field : DatabaseHelper.query(table, column, id)) {
            // Fields with an empty value get no row.
            if (!StringUtils.isEmpty(field.get("value"))) {
                DataHintCell cell = new DataHintCell(root.getContext(), R.layout.cell_info_data_hint);
                cell.setText(R.id.text, field.get("name"));
                cell.setText(R.id.hint, field.get("value"));
                content(root).addView(cell);
            }
        }
    }

    public static void addMetaValue(Fragment fragment, String table, String column, String id, View root, boolean editable) {
        setupMetaFields(fragment, table, column, id, root, editable);
    }

    /** The header reads out its lines (name, function, company...) as one description. */
    public static void setHeader(View header, String... lines) {
        StringBuilder description = new StringBuilder();
        for (String line : lines) {
            if (!StringUtils.isEmpty(line)) {
                // ", " goes only between lines. ("Ann", "", "Chair") reads "Ann, Chair".
                description.append(description.length() == 0 ? "" : ", ").append(line);
            }
        }
        header.setContentDescription(description.toString());
    }

    /**
     * Sets up the fragment's button with the view id: the tap action, the text (a text view in
     * it, or its description) and the icon (an image view in it), in the button text colour.
     */
    public static void setButton(Fragment fragment, int viewId, int iconRes, String text, View.OnClickListener listener) {
        // getView() is null before the fragment's view exists or after it is destroyed, so call
        // this only while the view is there. The view id must be in it.
        View button = fragment.getView().findViewById(viewId);
        button.setOnClickListener(listener);
        button.setContentDescription(text);
        // The tint goes on the icon resource's shared state, so other uses of iconRes show the
        // button colour too.
        fillButton(button, getTintedDrawable(button.getContext(), iconRes, Localization.getColor("textcolorButtons")), text);
    }

    private static void fillButton(View view, Drawable icon, String text) {
        // ImageView is checked before TextView and ViewGroup. Every image and text view in the
        // button gets the same icon instance and text.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(icon);
        } else if (view instanceof TextView) {
            ((TextView) view).setText(text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fillButton(((ViewGroup) view).getChildAt(i), icon, text);
            }
        }
    }

    public static void setupButton(Fragment fragment, int viewId, int iconRes, String text, View.OnClickListener listener) {
        setButton(fragment, viewId, iconRes, text, listener);
    }

    // Texts

    /** Shows the text with its HTML entities (e.g. "&amp;") made plain. */
    public static void setText(int viewId, String text, View root) {
        ((TextView) root.findViewById(viewId)).setText(StringUtils.normalize(text));
    }

    public static void setTextById(int viewId, View root, String text) {
        setText(viewId, text, root);
    }

    public static void clearText(int viewId, View root) {
        // normalize turns "" into "", so the view is emptied.
        setText(viewId, "", root);
    }

    public static void setTextFromKey(View root, int viewId, String key) {
        ViewUtils3.setLocalizedText(root, viewId, key);
    }

    public static void setHintFromKey(EditText field, String key) {
        ViewUtils3.setLocalizedHint(field, key);
    }

    /** Shows the HTML as styled text whose links can be followed. */
    public static void setHtml(TextView view, String html) {
        // Null is shown as empty text.
        view.setText(HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void setHtmlText(TextView view, String html) {
        setHtml(view, html);
    }

    public static void show(int viewId, View root) {
        ViewUtils2.show(root.findViewById(viewId));
    }

    public static void hideView(int viewId, View root) {
        ViewUtils2.hide(root.findViewById(viewId));
    }

    // Colours and fonts

    public static void setTextColor(int viewId, int color, View root) {
        ((TextView) root.findViewById(viewId)).setTextColor(color);
    }

    public static void applyTextColor(int viewId, int color, View root) {
        setTextColor(viewId, color, root);
    }

    /** The same with the colour's text (#RRGGBB); black when it is empty. */
    public static void applyTextColor(int viewId, String color, View root) {
        // Non-empty text that parseColor does not know throws IllegalArgumentException.
        setTextColor(viewId, StringUtils.isEmpty(color) ? Color.BLACK : Color.parseColor(color), root);
    }

    public static void applyColor(int viewId, int color, View root) {
        setTextColor(viewId, color, root);
    }

    public static void applyButtonTextColor(int viewId, int color, View root) {
        setTextColor(viewId, color, root);
    }

    /** The same, for a root that may not hold the view (a button given for either of its ids). */
    public static void applyButtonTheme(int viewId, int color, View root) {
        // When the view is absent, nothing happens, where setTextColor would hit a null view.
        if (root.findViewById(viewId) != null) {
            setTextColor(viewId, color, root);
        }
    }

    public static void setBackgroundColor(int viewId, int color, View root) {
        root.findViewById(viewId).setBackgroundColor(color);
    }

    public static void applyBackgroundColor(int viewId, int color, View root) {
        setBackgroundColor(viewId, color, root);
    }

    /** Gives the view's texts, and those of all views in it, the app's font in their own style. */
    public static void applyTheme(View view) {
        // TextView is checked first, so buttons and fields (TextViews too) are styled, and only
        // plain groups are walked.
        if (view instanceof TextView) {
            // The current style (bold, italic) is kept on the new font. A view with no typeface
            // gets NORMAL.
            Typeface current = ((TextView) view).getTypeface();
            ((TextView) view).setTypeface(Fonts.regular, current == null ? Typeface.NORMAL : current.getStyle());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                applyTheme(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static void applyFont(View view) {
        applyTheme(view);
    }

    public static void applyTextStyle(View view) {
        applyTheme(view);
    }

    public static void styleText(View view) {
        applyTheme(view);
    }

    public static void applyStyle(View view) {
        applyTheme(view);
    }

    public static void applyStyles(View view) {
        applyTheme(view);
    }

    public static void applyLayout(View view) {
        applyTheme(view);
    }

    public static void setupLayout(View view) {
        applyTheme(view);
    }

    public static void styleCell(View view) {
        applyTheme(view);
    }

    public static void setupRatingCell(View view) {
        applyTheme(view);
    }

    public static void refresh(View view) {
        applyTheme(view);
    }

    // The window

    /** The action bar's navigation (up) icon becomes the icon in the colour. */
    public static void setNavIcon(Context context, int iconRes, int color) {
        // Any context that is not an AppCompatActivity, or one without an action bar, is left
        // unchanged.
        ActionBar bar = context instanceof AppCompatActivity ? ((AppCompatActivity) context).getSupportActionBar() : null;
        if (bar != null) {
            // The tint goes on the icon's shared state, so other uses of iconRes show this colour
            // too.
            bar.setHomeAsUpIndicator(getTintedDrawable(context, iconRes, color));
        }
    }

    public static void setTitle(TCActivity activity, String title) {
        activity.setTitle(title);
    }

    public static void fadeIn(Context context, View view) {
        view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
    }

    public static int dpToPx(int dp) {
        return DisplayUtils.dpToPx(dp);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // With no focused view there is no window token to use, so the keyboard is left as it is.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Closes the keyboard of the view's window; no view, nothing to do. */
    public static void hideKeyboard(View view) {
        // The token comes from the view's window. A view not attached to a window has none, and
        // nothing is hidden.
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
