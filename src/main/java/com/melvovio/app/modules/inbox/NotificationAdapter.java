/*
 * Backs the inbox list of Message2 rows and sends a tap on a row to the screen its link points at.
 * onCreateViewHolder picks a header layout for a leading header item. onBindViewHolder binds each
 * row and attaches a click handler. That handler marks the message read, then tests it against
 * question, attendee, session and meeting link types in turn, and otherwise falls back to the
 * message detail screen. Each type test normalizes the message path with PushHelper and compares
 * it, ignoring case, to the value EventUtils returns for a type code and the message's type. The
 * open methods fill an Intent with extras and pass it to Navigator.
 */
package com.melvovio.app.modules.inbox;

import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.model.inbox.Message2;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.PushHelper;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.AppPrefs.UserSession;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<ConversationViewHolder> {

    /**
     * Serves as the context for navigation and for the attendee lookup; when it is null, a tap
     * still updates lastClickTime but opens nothing.
     */
    private FragmentActivity activity;
    private List<Message2> items = new ArrayList<>();
    /**
     * One timestamp is shared by every row, so a tap on any row within a second of a tap on
     * another row is also dropped. It uses elapsedRealtime, which is not moved by changes to the
     * wall clock.
     */
    private long lastClickTime = 0;
    /**
     * This value and titleDetail are read once in the constructor, so binding and clicks don't
     * look them up for each row.
     */
    private int backgroundColor;
    private String titleDetail;

    public NotificationAdapter(FragmentActivity activity) {
        this.activity = activity;
        backgroundColor = Localization.getColor("buttonBackgroundColor");
        titleDetail = Localization.getString("notifications_title_detail");
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can get the header type 0, and only when that item is a header; get(0)
        // is evaluated only after the position check passes.
        if (position == 0 && items.get(0).isHeader()) {
            return 0;
        }
        return 1;
    }

    public void setItems(List<Message2> messages) {
        // The adapter keeps the passed list itself rather than a copy, so later changes to that
        // list show up in getItemCount and in binding.
        items = messages;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final ConversationViewHolder holder, int position) {
        holder.bind(items.get(position), backgroundColor);
        // A new listener is set on each bind and replaces the one left from whatever row this
        // holder showed before.
        holder.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore clicks that follow the previous one within a second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                if (activity != null) {
                    // The position is read at click time rather than taken from the bind-time
                    // position, because rows can move after binding. NO_POSITION means the holder
                    // no longer maps to an item, so the tap is dropped.
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Message2 message = items.get(adapterPosition);
                    message.markAsRead();
                    // The style is reset right away so the read state shows without a rebind.
                    holder.resetStyle();
                    // The first match wins, so a link that matches several types opens the
                    // question screen first. If no type matches and hasDetail is true, the tap
                    // only marks the message read.
                    if (isQuestion(message)) {
                        openQuestion(message);
                    } else if (isAttendee(message)) {
                        openAttendee(message);
                    } else if (isSession(message)) {
                        openSession(message);
                    } else if (isMeeting(message)) {
                        openMeeting(message);
                    } else if (!message.hasDetail()) {
                        Navigator.open(activity, MessageDetailFragment.newIntent(activity, message), MessageDetailFragment.class, titleDetail);
                    }
                }
            }
        });
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate((viewType == 0) ? R.layout.cell_notification_first : R.layout.cell_notification, parent, false);
        return new ConversationViewHolder(itemLayoutView);
    }

    /**
     * isType107 and isType10 follow the same rule as isQuestion and differ only in the code they
     * pass; isSession accepts a match with either one.
     */
    private boolean isType107(String link, String type) {
        if (StringUtils.isEmpty(link)) {
            return false;
        }
        if (link.equalsIgnoreCase(EventUtils.getTypeValue("107", type))) {
            return true;
        }
        return false;
    }

    private boolean isType10(String link, String type) {
        if (StringUtils.isEmpty(link)) {
            return false;
        }
        if (link.equalsIgnoreCase(EventUtils.getTypeValue("10", type))) {
            return true;
        }
        return false;
    }

    private String getLink(Message2 message) {
        return PushHelper.normalizeLink(message.getPath());
    }

    // Extracts the id from a path segment of the form "detailId:<id>"
    private String getDetailId(Message2 message) {
        String detailId = "";
        String path = message.getPath();
        if (path != null && path.contains("detailId")) {
            // replace removes literal backslash-slash pairs, and then split's regex breaks the
            // path on plain slashes. For example, "session/detailId:42" becomes ["session",
            // "detailId:42"], and the method returns "42". Only segment 1 is read. A path with no
            // slash, or a null path, gives the empty string.
            path = path.replace("\\/", "");
            String[] detailInfo = path.split("\\/");
            if (detailInfo.length > 1) {
                detailId = detailInfo[1].replace("detailId:", "");
            }
        }
        return detailId;
    }

    private boolean isQuestion(Message2 message) {
        String link = getLink(message);
        if (StringUtils.isEmpty(link)) {
            return false;
        }
        if (link.equalsIgnoreCase(EventUtils.getTypeValue("102", String.valueOf(message.getType())))) {
            return true;
        }
        return false;
    }

    private boolean isAttendee(Message2 message) {
        String link = getLink(message);
        if (StringUtils.isEmpty(link)) {
            return false;
        }
        if (link.equalsIgnoreCase(EventUtils.getTypeValue("103", String.valueOf(message.getType())))) {
            return true;
        }
        return false;
    }

    private boolean isSession(Message2 message) {
        String link = getLink(message);
        if (StringUtils.isEmpty(link)) {
            return false;
        }
        if (isType107(link, String.valueOf(message.getType())) || isType10(link, String.valueOf(message.getType()))) {
            return true;
        }
        return false;
    }

    private boolean isMeeting(Message2 message) {
        String link = getLink(message);
        if (StringUtils.isEmpty(link)) {
            return false;
        }
        if (link.equalsIgnoreCase(EventUtils.getTypeValue("95", String.valueOf(message.getType())))) {
            return true;
        }
        return false;
    }

    private void openQuestion(Message2 message) {
        String detailId = getDetailId(message);
        Intent i = new Intent();
        // The current event id comes from the Event singleton. An empty detailId is passed on
        // unchanged.
        i.putExtra("eventid", Event.getInstance().getId());
        i.putExtra("questionid", detailId);
        i.putExtra("FROM_NOIFICATION", true);
        i.putExtra("speakerAsAttendee", true);
        Navigator.open(activity, i, Navigator.TYPE_LIST,
                Localization.getString(Constants.QUESTION_TITLE_KEY));
    }

    private void openAttendee(Message2 message) {
        String detailId = getDetailId(message);
        Intent i = new Intent();
        i.putExtra("eventid", Event.getInstance().getId());
        i.putExtra("KEY_EXTRA_DATA", detailId);
        // shareEnabled is true when EventUtils reports type 103 as enabled for the current event.
        i.putExtra("shareEnabled", EventUtils.isTypeEnabled("103", Event.getInstance().getId()));
        i.putExtra("FROM_NOIFICATION", true);
        Navigator.open(activity, i, Navigator.TYPE_FORM,
                Localization.getString("attendee_title_detail"), Navigator.Target.Activity, true);
    }

    private void openSession(Message2 message) {
        Intent i = new Intent();
        // The session and meeting screens receive the raw path, not the normalized link or an
        // extracted id.
        i.putExtra("path", message.getPath());
        Navigator.open(activity, i, DetailActivity.class, Localization.getString("session_title_detail"));
    }

    private void openMeeting(Message2 message) {
        String detailId = getDetailId(message);
        String attendeeId = UserSession.getAttendeeId(activity);
        // If a persprog row marks this session as declined for the signed-in attendee, navigation
        // stops here, although the message was already marked read by the click handler.
        if (DatabaseHelper.query("persprog", "sessionid =? AND attendeeid =? AND meetingstatus =?", new String[]{detailId, attendeeId, "declined"})
                .exists("sessionid")) {
            Logger.log("Notification", "Meeting is already decline : " + detailId);
            return;
        }
        Intent i = new Intent();
        i.putExtra("path", message.getPath());
        Navigator.open(activity, i, DetailActivity.class, titleDetail);
    }
}
