/*
 * Holds the data of one list row, together with the Adapter that shows these rows mixed with plain
 * String section headers. The adapter keeps the caller's list as items and a derived list, shown,
 * built by select. getFilter rebuilds shown from a snapshot of items using each row's matches, and
 * remove edits both lists. Row views are recycled by view type and by row layout. Images go
 * through ImageLoader, whose last-request check keeps a recycled row from showing an earlier row's
 * picture.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.aventri.solarmediaevents8210.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One list row: an id (often "table:id"), up to three lines of text, a text on the right, an
 * icon or image. Lists hold these rows and plain Strings, which are section headers.
 */
public class ListItem {
    private final String id;
    private final int icon;
    private final String title;
    private final String subtitle;
    private final String detail;
    private final String imageUrl;
    /** A further value of the row (e.g. "childcount:0"); shown as the right-hand text where the row has one. */
    public String extraInfo;
    public boolean checkable;
    /**
     * Package-visible; the adapter paints rows that have it set in the premium background and text
     * colours.
     */
    boolean premium;
    private boolean checked;
    private boolean header;
    private String searchText;
    private String tag;
    private DataRecord extras;

    public ListItem(String id, int icon, String title, String subtitle, String detail, String imageUrl) {
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.imageUrl = imageUrl;
    }

    public ListItem(String id, String title, String subtitle, String detail, String extraInfo, String imageUrl) {
        this(id, 0, title, subtitle, detail, imageUrl);
        this.extraInfo = extraInfo;
    }

    public ListItem(String id, String title, String subtitle, String detail, String imageUrl) {
        this(id, 0, title, subtitle, detail, imageUrl);
    }

    /**
     * A row with only an icon and a title; its id is null.
     */
    public ListItem(int icon, String title) {
        this(null, icon, title, null, null, null);
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return getId();
    }

    public String getGuid() {
        return getId();
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTime() {
        return getSubtitle();
    }

    public String getDetail() {
        return detail;
    }

    public String getSpeakers() {
        return getDetail();
    }

    /** Marks the row as a header of the rows below it. */
    public void prepare() {
        // Such a row is drawn with the header layout, showing only its title.
        header = true;
    }

    public boolean isHeader() {
        return header;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    /** Further words the row is found by in a search. */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /** Keeps the given columns of the record, which the row is then also found by. */
    public void setExtras(DataRecord record, String... columns) {
        // Each call starts a fresh record, so only the columns given in the latest call are
        // searched.
        extras = new DataRecord();
        for (String c : columns) {
            extras.values.put(c, record.get(c));
        }
    }

    /**
     * A case-insensitive substring test over the row's texts joined by spaces, with null parts
     * taken as empty. For example, title "Keynote" and subtitle "Hall A" give "keynote hall a
     * ...", which contains "note hall" even though the match spans two fields. The query must not
     * be null.
     */
    boolean matches(String query) {
        StringBuilder s = new StringBuilder();
        List<String> parts = new ArrayList<>(java.util.Arrays.asList(title, subtitle, detail, searchText, tag));
        if (extras != null) {
            parts.addAll(extras.values.values());
        }
        for (String part : parts) {
            s.append(part == null ? "" : part).append(' ');
        }
        return s.toString().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    /**
     * Shows Strings as section headers and ListItems as rows (default layout cell_tcobject; rows
     * marked as header use the header layout too). Filterable by text: a header stays while a row
     * under it matches.
     */
    public static class Adapter extends BaseAdapter implements Filterable {
        private final Context context;
        private final List<Object> items;
        private List<Object> shown;
        private final int defaultImageRes;
        private final boolean roundImages;
        private final boolean showHeaders;
        private int layoutRes = R.layout.cell_tcobject;
        private int imageSize;

        /**
         * defaultImageRes: the image of rows without one (0: such rows show none); roundImages:
         * images are cut to a circle; showHeaders: false leaves the String headers out (grids).
         */
        @SuppressWarnings("unchecked")
        public Adapter(Context context, List<?> items, int defaultImageRes, boolean roundImages, boolean showHeaders) {
            this.context = context;
            // Keeps the caller's list itself rather than a copy, but later changes to it reach the
            // screen only when a filter pass rebuilds shown.
            this.items = (List<Object>) items;
            this.defaultImageRes = defaultImageRes;
            this.roundImages = roundImages;
            this.showHeaders = showHeaders;
            // Starts with everything shown: all rows, plus the headers unless showHeaders is
            // false.
            shown = select(this.items, null);
        }

        public Adapter(Context context, List<?> items, int defaultImageRes, boolean roundImages) {
            this(context, items, defaultImageRes, roundImages, true);
        }

        public Adapter(Context context, List<?> items, int defaultImageRes) {
            this(context, items, defaultImageRes, true, true);
        }

        public Adapter(Context context, List<?> items) {
            this(context, items, 0, true, true);
        }

        /** The layout of the rows: views text, sub1, sub2, and optionally icon, time. */
        public void setLayout(int layoutRes) {
            this.layoutRes = layoutRes;
            // Redraws so that visible rows are rebuilt with the new layout; getView won't reuse a
            // row inflated from another layout.
            notifyDataSetChanged();
        }

        public void setLayoutRes(int layoutRes) {
            setLayout(layoutRes);
        }

        public void setItemLayout(int layoutRes) {
            setLayout(layoutRes);
        }

        /** Width and height of the row images, in pixels. */
        public void setImageSize(int imageSize) {
            this.imageSize = imageSize;
            notifyDataSetChanged();
        }

        public void remove(Object item) {
            items.remove(item);
            // Removing from both lists keeps the current filter's result in step without running
            // the filter again.
            shown.remove(item);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Object o = getItem(position);
            // Type 0 is a header (a String, or a ListItem marked as header) and type 1 is a normal
            // row, so ListView offers only header views for reuse in header slots.
            return o instanceof ListItem && !((ListItem) o).isHeader() ? 1 : 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // String headers can't be clicked, but any ListItem can, even one marked as header.
            return getItem(position) instanceof ListItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object o = getItem(position);
            if (getItemViewType(position) == 0) {
                // The header layout's root must be a TextView, because a recycled header view is
                // cast straight to one.
                TextView v = (TextView) (convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.cell_header, parent, false));
                v.setText(o instanceof ListItem ? ((ListItem) o).getTitle() : String.valueOf(o));
                v.setBackgroundColor(Localization.getColor("seperatorBackgroundColor"));
                v.setTextColor(Localization.getColor("separatorTextColor"));
                return v;
            }
            ListItem item = (ListItem) o;
            // The layout id is stored as a tag on each row, so a recycled view is reused only if
            // it came from the current layout. A view with no tag or an older layout, for example
            // after setLayout, is replaced by a fresh inflate.
            View row = convertView != null && Integer.valueOf(layoutRes).equals(convertView.getTag(R.id.text)) ? convertView : LayoutInflater.from(context).inflate(layoutRes, parent, false);
            row.setTag(R.id.text, layoutRes);
            row.setBackgroundColor(item.premium ? Localization.getColor("premiumCellBgColor") : Color.TRANSPARENT);
            int color = Localization.getColor(item.premium ? "premiumCellTextColor" : "textcolor");
            show(row, R.id.text, item.title, color);
            show(row, R.id.sub1, item.subtitle, color);
            show(row, R.id.sub2, item.detail, color);
            // The right-hand view shows extraInfo, not the detail; layouts without a time view
            // simply skip it.
            show(row, R.id.time, item.extraInfo, color);
            ImageView icon = row.findViewById(R.id.icon);
            if (icon != null) {
                showImage(icon, item);
            }
            return row;
        }

        private static void show(View row, int id, String text, int color) {
            TextView v = row.findViewById(id);
            if (v != null) {
                // An empty or null text hides its view, so the layout collapses the lines a row
                // doesn't have. The text is parsed as HTML, so markup in titles is rendered.
                v.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
                v.setText(text == null ? "" : Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
                v.setTextColor(color);
            }
        }

        private void showImage(ImageView icon, ListItem item) {
            boolean hasImage = !StringUtils.isEmpty(item.imageUrl);
            // The image view is hidden only when there is no URL, no row icon and no adapter
            // default.
            if (!hasImage && item.icon == 0 && defaultImageRes == 0) {
                icon.setVisibility(View.GONE);
                return;
            }
            icon.setVisibility(View.VISIBLE);
            // Without a set size, the layout's own dimensions stay.
            if (imageSize > 0) {
                icon.getLayoutParams().width = imageSize;
                icon.getLayoutParams().height = imageSize;
            }
            icon.setClipToOutline(roundImages);
            icon.setOutlineProvider(roundImages ? ROUND : ViewOutlineProvider.BACKGROUND);
            int placeholder = item.icon != 0 ? item.icon : defaultImageRes;
            // With placeholder 0, ImageLoader leaves the view's current image in place, so a
            // recycled row would keep its previous picture; clearing it here prevents that.
            if (placeholder == 0) {
                icon.setImageDrawable(null);
            }
            // This is called even without a URL (null), so ImageLoader records the view as wanting
            // nothing. Any answer still pending for an image that an earlier row asked for in this
            // view is then dropped.
            ImageLoader.load(icon, hasImage ? item.imageUrl : null, 0, 0, placeholder, null);
        }

        private static final ViewOutlineProvider ROUND = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // An oval over the view's full bounds, which makes a circle when width equals
                // height.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        };

        /** The items shown for the query (null: all): matching rows and the headers above them. */
        private List<Object> select(List<Object> all, String query) {
            List<Object> out = new ArrayList<>();
            Object header = null;
            // A null or empty query keeps everything; in that case each header is added as soon as
            // it is met, so a section with no rows still keeps its header.
            boolean everything = query == null || query.isEmpty();
            for (Object o : all) {
                if (!(o instanceof ListItem) || ((ListItem) o).isHeader()) {
                    // Otherwise a header is held back until a matching row follows and is emitted
                    // at most once; with showHeaders false it is cleared instead. For example,
                    // ["A", r1, r2, "B", r3] with only r3 matching gives ["B", r3].
                    header = showHeaders ? o : null;
                    if (everything && header != null) {
                        out.add(header);
                        header = null;
                    }
                } else if (everything || ((ListItem) o).matches(query)) {
                    if (header != null) {
                        out.add(header);
                        header = null;
                    }
                    out.add(o);
                }
            }
            return out;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence query) {
                    FilterResults r = new FilterResults();
                    // Runs on the Filter's worker thread over a copy of items; a query of only
                    // spaces trims to empty and shows everything.
                    List<Object> out = select(new ArrayList<>(items), query == null ? null : query.toString().trim());
                    r.values = out;
                    r.count = out.size();
                    return r;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence query, FilterResults results) {
                    // Swaps in the result on the main thread; getCount, getView and remove then
                    // work on this new list.
                    shown = (List<Object>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
    }
}
