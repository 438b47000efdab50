/*
 * Adds a floor-plan marker for a session that, when tapped, opens a dialog listing the sessions
 * that share its location within the same event. show2 lets the base class draw the marker and
 * only attaches the click handler. onClick records an analytics event and shows SessionDialog. The
 * dialog's onCreate queries the local database, turns the rows into date separators and session
 * items, and hands them to SessionListAdapter, which handles taps on the rows. reset opens the
 * same dialog again.
 */
package com.melvovio.app.modules.floorplan2.markers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.floorplan2.FloorplanMarker;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Localization.Strings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SessionMarker extends FloorplanMarker implements View.OnClickListener {
    /**
     * sessionId selects the location whose sessions are listed; eventId limits that list to one
     * event.
     */
    private String sessionId;
    private String eventId;

    public SessionMarker(BaseFragment fragment, DataRecord data, String symbol, String color, float s) {
        super(fragment, data, symbol, color, "name", s);
        sessionId = data.getString("id");
        eventId = data.getString("eventid");
        String name = data.getString("name");
    }

    @Override
    public void onClick(View v) {
        Analytics.Tracker.track("sessionfromfloorplan", "session", sessionId);
        try {
            // The dialog uses the fragment's activity as its context and builds its content in
            // onCreate when shown.
            SessionDialog dialog = new SessionDialog(fragment.getActivity());
            dialog.show();
        } catch (Exception e) {
            ((Logger.ErrorLog) null).log("SessionMarker", "Error while showing the session dialog : " + e.getLocalizedMessage());
        }
    }
    @Override
    public void show2(ViewGroup rl, Bitmap bmp, Matrix m) {
        // The base class creates markerView. If it did not, no listener is attached.
        super.show2(rl, bmp, m);
        if (null == markerView)
            return;
        markerView.setOnClickListener(this);
    }

    @Override
    public void reset() {
        // Resetting behaves like a tap: the event is tracked and the dialog is shown. onClick does
        // not read its view argument, so null is accepted.
        onClick(null);
    }


    private class SessionDialog extends Dialog implements AdapterView.OnItemClickListener {

        /**
         * Attached to the close icon to dismiss the dialog.
         */
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionDialog.this.dismiss();
            }
        };

        public SessionDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Requested before any content is added, as requestWindowFeature requires.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View v = getLayoutInflater().inflate(R.layout.sessionlist, null);
            // The layout holds both a RecyclerView and a ListView. Only the RecyclerView is
            // filled, so the ListView is hidden.
            final RecyclerView recyclerViewSession = (RecyclerView) v.findViewById(R.id.recycle_view_session);
            recyclerViewSession.setVisibility(View.VISIBLE);
            final ListView lv = (ListView) v.findViewById(R.id.list);
            lv.setVisibility(View.GONE);

            // Escape quotes so the ids cannot break out of the SQL string literals
            String safeSessionId = String.valueOf(sessionId).replace("'", "''");
            String safeEventId = String.valueOf(eventId).replace("'", "''");

            // AND binds tighter than OR. A session matches when its non-empty location text equals
            // that of sessionId, or when its locationid equals that of sessionId.
            String where = "(location IN (SELECT location FROM sessions WHERE id ==\'" + safeSessionId
                    + "\') AND NULLIF(sessions.location, '')  IS NOT NULL OR (locationid IN (SELECT locationid FROM sessions WHERE id ==\'" + safeSessionId + "\')))";

            // GROUP BY leaves one row per session. Tags are joined with spaces into tag, and
            // speakernames joins "firstname name" pairs with commas, sorted case-insensitively by
            // name and then firstname. Rows are ordered by date and start time, so each date's
            // sessions follow its separator.
            List<DataRecord> list = DatabaseHelper.Database.rawQuery(
                    "SELECT sessions.*, sessions.starttime, sessions.endtime,locations.name as locationname, "
                            + "GROUP_CONCAT(tagsv2.tag, ' ') AS tag, "
                            + "(SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') "
                            + "FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid "
                            + "WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames "
                            + "FROM sessions LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == sessions.id AND tagsv2.itemtype == 'session' "
                            + "LEFT OUTER  JOIN locations ON sessions.locationid=locations.id WHERE " + where +
                            " AND sessions.eventid == \'" + safeEventId + "\'"
                            + " GROUP BY sessions.id ORDER BY sessions.date, sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE");

            // With no matching rows, the dialog is dismissed during creation and no content is
            // added.
            if (list.size() == 0) {
                SessionDialog.this.dismiss();
                return;
            }

            // Stored dates are read with the dd/MM/yyyy pattern in an English locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            String timezone = DeviceUtils.getTimeZoneName(fragment.getActivity(), Event.getInstance().getTimezone());
            List<Object> items = new ArrayList<>();
            for (DataRecord data : list) {
                try {
                    String date = data.getString("date");
                    String anotherDate = "";
                    // The "00/00/0000" value skips parsing and gives an empty separator title. A
                    // date that fails to parse adds no separator, but its session is still listed.
                    if (!"00/00/0000".equalsIgnoreCase(date)) {
                        Date tempDate = sdf.parse(date);
                        anotherDate = DateFormatter.formatDate(fragment.getActivity(), tempDate, timezone);
                    }
                    // Each formatted date is added once. Because rows arrive in date order, the
                    // separator comes before the first session of that date.
                    if (!items.contains(anotherDate))
                        items.add(anotherDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Times such as "9h30" become "9:30" before conversion with the HH:mm pattern. The
                // two results are joined as "start - end", the form SessionListAdapter splits on
                // "-".
                final String startTime = data.getString("starttime").replace("h", ":");
                final String endTime = data.getString("endtime").replace("h", ":");
                ListItem li = new ListItem(
                        data.getString("id"),
                        data.getString("name"),
                        DateFormatter.convertTime(fragment.getActivity(), startTime, "HH:mm", timezone)
                                + " - " + DateFormatter.convertTime(fragment.getActivity(), endTime, "HH:mm", timezone),
                        data.getString("speakernames"), null
                );
                // A missing tag defaults to an empty string.
                li.setTag(data.getString("tag", ""));
                items.add(li);
            }

            final SessionListAdapter adapter = new SessionListAdapter(items, fragment.getActivity());
            recyclerViewSession.setLayoutManager(new LinearLayoutManager(fragment.getActivity()));
            recyclerViewSession.setAdapter(adapter);

            ImageView close = (ImageView) v.findViewById(R.id.close);
            close.setOnClickListener(closeListener);
            close.setContentDescription(Strings.getString("general_alert_button_close"));
            close.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.ad_close_x, Color.BLACK));

            // The header shows the first row's location text, or the joined location name when
            // that text is empty.
            String location = StringUtils.isEmpty(list.get(0).getString("location")) ? list.get(0).getString("locationname") : list.get(0).getString("location");
            TextView tvLoc = (TextView) v.findViewById(R.id.location);
            tvLoc.setText(location);

            // Added at full size. FILL_PARENT is the older name for MATCH_PARENT.
            addContentView(v, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Navigates from a ListView item the same way SessionListAdapter does for session
            // rows. Entries that are not exactly ListItem, such as date strings, are ignored.
            Object in = adapterView.getItemAtPosition(position);
            if (in.getClass() == ListItem.class) {
                final ListItem i = (ListItem) in;
                if (EventUtils.isEnabled("107")) {
                    Intent intent = new Intent();
                    intent.putExtra("id", i.getId());
                    intent.putExtra("isFromAgenda", true);
                    Navigator.open(fragment.getActivity(), intent, Navigator.SESSION_DETAIL, Strings.getString("session_title_detail"));
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("id", i.getId());
                    Navigator.open(fragment.getActivity(), intent, Navigator.SESSION_DETAIL, Strings.getString("session_title_detail"));
                }
            }

        }
    }

}
