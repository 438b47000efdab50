/*
 * Feeds a RecyclerView from a mixed list, where String entries become date separator rows and
 * ListItem entries become session rows. getItemViewType maps each entry's exact class to a view
 * type. onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder fills it
 * from the same list position. Tapping a session row opens the session detail screen for the
 * ListItem stored in the row's tag. The list reference is kept as given, so the caller must notify
 * the adapter of any change to it.
 */
package com.melvovio.app.modules.floorplan2.markers;

import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Localization.Strings;

import java.util.List;

public class SessionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Entries are expected to be exactly String or ListItem. Subclasses do not match the class
     * checks below.
     */
    private List<Object> items;
    private FragmentActivity activity;
    /**
     * The event time-zone label is computed once and shown under every session's end time.
     */
    private String timeZone;


    public SessionListAdapter(List<Object> items, FragmentActivity activity) {
        this.items = items;
        this.activity = activity;
        timeZone = DateUtils2.getTimeZoneLabel(Event.getInstance().getTimezone());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only view types 1 and 2 create a holder. Any other type leaves this null.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        switch (viewType) {
            case 2:
                view = (inflater.inflate(R.layout.session_list_ask_a_question_item, parent, false));
                viewHolder = new SessionViewHolder(view);
                break;
            case 1:
                view = (inflater.inflate(R.layout.separator, parent, false));
                viewHolder = new SeparatorViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {

        Object obj = items.get(position);

        // Uses class equality rather than instanceof. Type 1 is a separator title and type 2 is a
        // session; anything else falls back to the base adapter's default type.
        if (obj.getClass() == String.class) {
            return 1;
        } else if (obj.getClass() == ListItem.class) {
            return 2;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The holder's own type decides the cast, matching the type onCreateViewHolder built it
        // for.
        switch (holder.getItemViewType()) {
            case 2:
                ListItem listItem = (ListItem) items.get(position);
                SessionViewHolder sessionViewHolder = (SessionViewHolder) holder;

                // Html.fromHtml turns markup and entities into plain text before cleanText runs.
                sessionViewHolder.titleView.setText(DisplayUtils.cleanText(Html.fromHtml(listItem.getTitle()).toString()));

                String time = listItem.getTime();
                if (!StringUtils.isEmpty(time)) {
                    // The time is expected as "start - end", the form SessionMarker builds. For
                    // example, "09:00 - 10:30" gives a start of "09:00" and an end of "10:30",
                    // with the time-zone label on a second line.
                    String[] parts = time.split("-");
                    String startingTime = parts[0].trim();
                    String endingTime = parts[1].trim();

                    String endTimeWithTZ = StringUtils.join("\n", new String[]{endingTime, timeZone});

                    sessionViewHolder.startTimeView.setText(startingTime);
                    sessionViewHolder.endTimeView.setText(endTimeWithTZ);
                }

                if (listItem.getSpeakers() == null) {
                    // Holders are recycled, so the speakers view is made visible again whenever a
                    // row has speakers.
                    sessionViewHolder.speakersView.setVisibility(View.GONE);
                } else {
                    final String sessionSpeakers = DisplayUtils.cleanText(Html.fromHtml(listItem.getSpeakers()).toString());
                    sessionViewHolder.speakersView.setText(sessionSpeakers);
                    sessionViewHolder.speakersView.setVisibility(View.VISIBLE);
                }

                // The tag carries the bound item to the click listener, so a recycled row always
                // opens the item it currently shows.
                sessionViewHolder.itemView.setTag(listItem);
                sessionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object in = v.getTag();
                        if (in.getClass() == ListItem.class) {
                            final ListItem i = (ListItem) in;
                            // When event feature "107" is enabled, the detail screen also gets
                            // isFromAgenda=true. Otherwise only the id is passed.
                            if (EventUtils.isEnabled("107")) {
                                Intent intent = new Intent();
                                intent.putExtra("id", i.getId());
                                intent.putExtra("isFromAgenda", true);
                                Navigator.open(activity, intent, Navigator.SESSION_DETAIL, Strings.getString("session_title_detail"));
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("id", i.getId());
                                Navigator.open(activity, intent, Navigator.SESSION_DETAIL, Strings.getString("session_title_detail"));
                            }
                        }
                    }
                });
                break;

            case 1:
                // Separator rows show the String entry directly, such as a formatted date title.
                String seperatorTitle = (String) items.get(position);
                SeparatorViewHolder separatorViewHolder = (SeparatorViewHolder) holder;
                separatorViewHolder.textView.setText(seperatorTitle);
                break;
        }
    }

    /**
     * Reuses the session row layout. Its date and location fields are hidden, leaving the title,
     * the start and end times and the speakers.
     */
    public class SessionViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView, startTimeView, endTimeView, speakersView;

        public SessionViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tv_session_title);
            startTimeView = itemView.findViewById(R.id.tv_session_start_time);
            endTimeView = itemView.findViewById(R.id.tv_session_end_time);
            speakersView = itemView.findViewById(R.id.tv_session_speakers);

            ViewUtils.applyFont(titleView);
            ViewUtils.applyFont(startTimeView);
            ViewUtils.applyFont(endTimeView);
            ViewUtils.applyFont(speakersView);

            View date = itemView.findViewById(R.id.tv_session_date);
            date.setVisibility(View.GONE);

            TextView location = itemView.findViewById(R.id.tv_session_location);
            location.setVisibility(View.GONE);

        }
    }

    class SeparatorViewHolder extends RecyclerView.ViewHolder {

        private TextView textView;

        /**
         * Styles the separator with the app font and colours from the localized settings:
         * navbarColor through applyColor, then the configured background and text colours on the
         * TextView.
         */
        public SeparatorViewHolder(final View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
            ViewUtils.applyFont(textView);
            ViewUtils.applyColor(R.id.text, Strings.getColor("navbarColor"), itemView);
            textView.setBackgroundColor(Strings.getColor("seperatorBackgroundColor"));
            textView.setTextColor(Strings.getColor("separatorTextColor"));
        }
    }
}
