package com.melvovio.app.modules.session;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.aventri.solarmediaevents8210.R;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.agenda.FeatureFlags;
import com.melvovio.app.modules.voting.PollVoteListener;
import com.melvovio.app.sessionui.SessionBadgeHost;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.appearance.Localization;
import com.melvovio.app.utils.user.UserSession;
import com.melvovio.app.views.LabelView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import widgets.profile.button.listener.BtnProfileImageClickListener;

/**
 * Fragment that binds agenda rows and handles star taps. These can add or remove sessions locally
 * or through the server, and then finish with a result.
 */
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener,
        BtnProfileImageClickListener<Object>,
        PollVoteListener {

    private boolean displayQuestions;
    private ImageView agendaStar;
    SessionBadgeHost badgeHost;
    private String currentType = Constants.DEFAULT_TYPE;
    /**
     * Set to true after a star tap, except when the tap ends in the conflict or full-session
     * return.
     */
    private boolean isSessionUpdated = false;


    // Fills one agenda row from a data record: texts, colours, icons, location, speakers,
    // star, registration tag and track bar, and sets up the row's click handling.
    private void bindAgendaCell(final SessionViewHolder holder, final DataRecord record) {

        holder.nameView.setText(record.get("name"));
        // Each branch sets every colour, icon and visibility it touches. This way a reused holder
        // does not keep the look of the record it showed before.
        holder.agendaLayout.setAlpha(1.0f);
        // Premium rows with an extraline use the premium text colour and the "1" icon variants.
        // Premium rows without one use the default text colour and the plain icons. Non-premium
        // rows get a white background and the "2" icon variants.
        if (record.get("premium") != null) {
            holder.agendaLayout.setBackgroundColor(Localization.getColor("premiumCellBgColor"));
            if (record.get("extraline") != null) {
                holder.extraLineView.setVisibility(View.VISIBLE);
                holder.extraLineView.setText(record.get("extraline"));
                holder.nameView.setTextColor(Localization.getColor("premiumCellTextColor"));
                holder.extraLineView.setTextColor(Localization.getColor("premiumCellTextColor"));
                holder.dateTimeView.setTextColor(Localization.getColor("premiumCellTextColor"));
                holder.locationView.setTextColor(Localization.getColor("premiumCellTextColor"));
                holder.speakersView.setTextColor(Localization.getColor("premiumCellTextColor"));
                holder.speakerImage.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_inline_speaker1, Localization.getColor("premiumCellTextColor")));
                holder.locationImage.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_location_agenda1, Localization.getColor("premiumCellTextColor")));
            } else {
                holder.extraLineView.setVisibility(View.GONE);
                holder.nameView.setTextColor(Localization.getColor("textcolor"));
                holder.extraLineView.setTextColor(Localization.getColor("textcolor"));
                holder.dateTimeView.setTextColor(Localization.getColor("textcolor"));
                holder.locationView.setTextColor(Localization.getColor("textcolor"));
                holder.speakersView.setTextColor(Localization.getColor("textcolor"));
                holder.speakerImage.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_inline_speaker, Localization.getColor("textcolor")));
                holder.locationImage.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_location_agenda, Localization.getColor("textcolor")));
            }
        } else {
            holder.extraLineView.setVisibility(View.GONE);
            holder.agendaLayout.setBackgroundColor(ContextCompat.getColor(getParentActivity(), R.color.white));
            holder.nameView.setTextColor(Localization.getColor("textcolor"));
            holder.extraLineView.setTextColor(Localization.getColor("textcolor"));
            holder.dateTimeView.setTextColor(Localization.getColor("textcolor"));
            holder.locationView.setTextColor(Localization.getColor("textcolor"));
            holder.speakersView.setTextColor(Localization.getColor("textcolor"));
            holder.speakerImage.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_inline_speaker2, Localization.getColor("textcolor")));
            holder.locationImage.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_location_agenda2, Localization.getColor("textcolor")));
        }

        // Times may use "h" as the hour separator, so "09h30" is turned into "09:30" before
        // formatting. An empty string is the fallback when the field is missing.
        final String displayDate = DateFormatter.formatTime(getParentActivity(), record.get("starttime", "").replace("h", ":"), "HH:mm");
        final String endDisplayDate = DateFormatter.formatTime(getParentActivity(), record.get("endtime", "").replace("h", ":"), "HH:mm");

        // The line shows start, a dash, end and the event time zone label.
        holder.dateTimeView.setText(StringUtils.join(new String[]{displayDate, "-", endDisplayDate, DateUtils2.formatWithEventZone(Event.getInstance().getTimeZone())}));

        // Try to get the location data and update the text or hide this view
        if (record.get("meeting", "0").equals("0")) {
            if (record.has("locationname")) {
                holder.showLocation(record.get("locationname"));
            } else {
                holder.hideLocation();
            }
        } else {
            if (record.has("location")) {
                holder.showLocation(record.get("location"));
            } else {
                holder.hideLocation();
            }
        }

        // When speakernames is absent, the speaker row is hidden.
        if (record.get("speakernames") != null) {
            holder.speakerLayout.setVisibility(View.VISIBLE);
            holder.speakersView.setText(record.get("speakernames"));
        } else {
            holder.speakerLayout.setVisibility(View.GONE);
        }

        // Meeting rows, where meetingstatus is set, never get a star or a registration tag. For
        // sessions, premium rows use the premium star tints and other rows use
        // actionImageOverlayColor. An ismyagenda value other than "1" or "0" falls to the last
        // branch and shows the add state.
        if (record.get("meetingstatus") == null) {
            if ((record.get("premium") != null) && (record.get("ismyagenda").equalsIgnoreCase("1"))) {
                holder.starView.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_star_agenda_filled1, Localization.getColor("premiumCellTextColor")));
                holder.starView.setContentDescription(Localization.getString("general_label_remove_agenda"));
            } else if ((record.get("premium") != null) && (record.get("ismyagenda").equalsIgnoreCase("0"))) {
                holder.starView.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_star_agenda, ContextCompat.getColor(getParentActivity(), R.color.dark_grey)));
                holder.starView.setContentDescription(Localization.getString("general_label_add_agenda"));
            } else if ((record.get("premium") == null) && (record.get("ismyagenda").equalsIgnoreCase("1"))) {
                holder.starView.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_star_agenda_filled, Localization.getColor("actionImageOverlayColor")));
                holder.starView.setContentDescription(Localization.getString("general_label_remove_agenda"));
            } else if ((record.get("premium") == null) && (record.get("ismyagenda").equalsIgnoreCase("0"))) {
                holder.starView.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_star_agenda, ContextCompat.getColor(getParentActivity(), R.color.dark_grey)));
                holder.starView.setContentDescription(Localization.getString("general_label_add_agenda"));
            } else {
                holder.starView.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_star_agenda, ContextCompat.getColor(getParentActivity(), R.color.dark_grey)));
                holder.starView.setContentDescription(Localization.getString("general_label_add_agenda"));
            }
        } else {
            holder.starView.setVisibility(View.GONE);
        }

        // In read-only mode the star is hidden, but its listener is still set below.
        if (record.get("meetingstatus") == null) {
            if(AgendaManager.getInstance().isReadOnly()){
                holder.starView.setVisibility(View.GONE);
            }else{
                holder.starView.setVisibility(View.VISIBLE);
            }
            // The registration tag appears only when the session requires registration,
            // registration is enabled, and the agenda is not read-only. When it appears, it
            // replaces the star.
            if ((record.get("registrationrequired").equalsIgnoreCase("1")) && (AgendaManager.getInstance().isRegistrationEnabled())) {
                if(!AgendaManager.getInstance().isReadOnly()){
                holder.tagContainer.setVisibility(View.VISIBLE);
                boolean isFull = record.get("isfull").equalsIgnoreCase("1");
                boolean isClosed = record.get("isclosed").equalsIgnoreCase("1");
                boolean isMyAgenda = record.get("ismyagenda").equalsIgnoreCase("1");

                // Clearing first makes sure a reused row holds exactly one label.
                holder.tagContainer.removeAllViews();

                // Only one label is shown, chosen in this order: full, then closed, then
                // registered, then registration required.
                if (isFull) {
                    holder.tagContainer.addView(new LabelView(getParentActivity(), holder.fullLabel, holder.fullStatusCode,
                            holder.fullColor));
                } else if (isClosed) {
                    holder.tagContainer.addView(new LabelView(getParentActivity(), holder.closedLabel, holder.closedStatusCode,
                            holder.closedColor));
                } else if (isMyAgenda) {
                    holder.tagContainer.addView(new LabelView(getParentActivity(), holder.registeredLabel, holder.registeredStatusCode,
                            holder.registeredColor));
                } else if (!isClosed && !isFull && !isMyAgenda) {
                    holder.tagContainer.addView(new LabelView(getParentActivity(), holder.registrationRequiredLabel, holder.registrationRequiredStatusCode,
                            holder.registrationRequiredColor));
                } else {
                    holder.tagContainer.setVisibility(View.GONE);
                }

                holder.starView.setVisibility(View.GONE);
                }else{
                    holder.tagContainer.setVisibility(View.GONE);
                }
            } else {
                holder.tagContainer.setVisibility(View.GONE);
            }
        } else {
            holder.tagContainer.setVisibility(View.GONE);
            holder.starView.setVisibility(View.GONE);
        }

        // Meetings open the detail view with isFromAgendaMeeting. Sessions pass isFromAgenda and
        // isChildAgenda, plus their current ismyagenda value.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (record.get("meetingstatus") != null) {
                    Intent sIntent = new Intent();
                    sIntent.putExtra("id", record.get("id"));
                    sIntent.putExtra("isFromAgendaMeeting", true);
                    Navigator.open(getParentActivity(), sIntent, Navigator.REQUEST_CODE, Localization.getString("session_title_detail"), Navigator.Target.Activity, false);
                } else {
                    Intent sIntent = new Intent();
                    sIntent.putExtra("id", record.get("id"));
                    sIntent.putExtra("isFromAgenda", true);
                    sIntent.putExtra("isChildAgenda", true);
                    sIntent.putExtra("myagenda", record.get("ismyagenda"));
                    Navigator.open(getParentActivity(), sIntent, Navigator.REQUEST_CODE,  Localization.getString("session_title_detail"), Navigator.Target.Activity, false);
                }
            }
        });

        if (record.get("meetingstatus") == null) {
            // This value is captured when the row is bound. After an add, the record is changed
            // and the row is bound again, which installs a new listener holding the new state.
            // Without that rebind, a second tap would still act on the old state.
            final boolean isMyAgenda = record.get("ismyagenda").equalsIgnoreCase("1");

            holder.starView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearPendingState();

                    String date = record.get("date");
                    String startTime = record.get("starttime");
                    String endTime = record.get("endtime");
                    // starttime and endtime must contain ":" or "h" between hours and minutes. For
                    // example, "09:30" becomes "09h30" and splits into ["09", "30"], so the
                    // minutes are "30". A value with no separator splits into a single element,
                    // and reading index 1 throws.
                    startTime = startTime.replace(":", "h");
                    String[] table = startTime.split("h");
                    String startMinutes = table[1];

                    endTime = endTime.replace(":", "h");
                    table = endTime.split("h");
                    String endMinutes = table[1];

                    startTime = FeatureFlags.toTimestamp(startTime, startMinutes);
                    endTime = FeatureFlags.toTimestamp(endTime, endMinutes);

                    boolean isFull = record.get("isfull").equalsIgnoreCase("1");

                    // In local mode the agenda is changed on the device and no network or login is
                    // needed. Server mode below requires both.
                    if (AgendaManager.getInstance().isLocalMode()) {
                        if(AgendaManager.getInstance().isReadOnly()){
                            Snackbar.make(v, Localization.getString("agenda_info_msg_not_allow_to_perform_this_action"),
                                    Snackbar.LENGTH_LONG).show();
                        }else {
                            if (!isMyAgenda) {
                                // When the manager reports busy, the conflict check is skipped and
                                // the add goes straight to the full-session check.
                                if (!AgendaManager.getInstance().isBusy() &&
                                        AgendaManager.getInstance().hasConflict(date, startTime, endTime)) {
                                    List<DataRecord> conflictedList = AgendaManager.getInstance().getConflicts(date, startTime, endTime);
                                    String message = Localization.getString("persprog_alert_message_already_scheduled_session_delete_prev");
                                    confirmAgendaUpdate(conflictedList, true, message, record);

                                    return;
                                } else {
                                    if (isFull) {
                                        Snackbar.make(v, Localization.getString("session_label_full"),
                                                Snackbar.LENGTH_LONG).show();
                                        return;
                                    }

                                    // The record is marked before rebinding so that the star, its
                                    // description and the registration tag all show the added
                                    // state.
                                    record.values.put("ismyagenda", "1");
                                    addAgendaLocally(record, false);
                                    bindAgendaCell(holder, record);
                                }
                            } else {
                                // Removal is never done directly. It goes through a confirmation
                                // that receives the holder so the row can be rebound.
                                List<DataRecord> agendaList = new ArrayList<>();
                                agendaList.add(record);
                                String message = Localization.getString("agenda_remove_alert_message");
                                confirmAgendaRemoval(agendaList, true, message, true, holder);
                            }
                        }
                    } else {
                        // When offline, only the no-connection message is shown and nothing
                        // changes.
                        if (NetworkUtils.isOnline(getParentActivity())) {
                            // Punch to server
                            if(AgendaManager.getInstance().isReadOnly()){
                                Snackbar.make(v, Localization.getString("agenda_info_msg_not_allow_to_perform_this_action"),
                                        Snackbar.LENGTH_LONG).show();
                                hideProgress();
                            }else {
                                // A signed-in user with an id is required. Otherwise the login
                                // prompt is shown.
                                if (UserSession.getCurrentUser(getParentActivity()) != null
                                        && UserSession.getCurrentUser(getParentActivity()).get("id") != null) {
                                    if (!isMyAgenda) {

                                        if (!AgendaManager.getInstance().isBusy() && AgendaManager.getInstance()
                                                .hasConflict(date, startTime, endTime)) {
                                            List<DataRecord> conflictedList = AgendaManager.getInstance().getConflicts(date, startTime, endTime);
                                            String message = Localization.getString("persprog_alert_message_already_scheduled_session_delete_prev");
                                            confirmAgendaUpdate(conflictedList, false, message, record);
                                            hideProgress();
                                            return;
                                        } else {

                                            if (isFull) {
                                                Snackbar.make(v, Localization.getString("session_label_full"),
                                                        Snackbar.LENGTH_LONG).show();
                                                hideProgress();
                                                return;
                                            }

                                            // Server mode marks the record and calls
                                            // loadSessionPoll in place of the local add.
                                            record.values.put("ismyagenda", "1");
                                            loadSessionPoll(record);
                                            bindAgendaCell(holder, record);
                                        }
                                    } else {
                                        List<DataRecord> agendaList = new ArrayList<>();
                                        agendaList.add(record);
                                        String message = Localization.getString("agenda_remove_alert_message");
                                        confirmAgendaRemoval(agendaList, false, message, true, holder);
                                    }
                                } else {
                                    promptLogin();
                                    hideProgress();
                                }
                            }
                        } else {
                            Snackbar.make(v, Localization.getString(Constants.NO_CONNECTION_MESSAGE),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }

                    // Every path that does not return early reaches this point, including the
                    // read-only, offline, login-prompt and removal-confirmation paths, so the
                    // fragment finishes with a true result after those taps too. Only the conflict
                    // and full-session branches skip it.
                    isSessionUpdated = true;
                    finishWithResult(true);
                }
            });
        }

        // A measure spec of 0 is UNSPECIFIED with size 0, so the measured height is the content's
        // natural height, whatever the current layout params say.
        holder.agendaLayout.measure(0, 0);

        int alternateHeight = holder.agendaLayout.getMeasuredHeight();
        // trackscolor is a comma-separated list with one circle per entry, and at most five are
        // shown. Each entry is trimmed and then parsed with Color.parseColor, which throws on text
        // it cannot read. An empty entry becomes black. For example, "#FF0000, #00FF00" gives two
        // circles. Java's split drops trailing empty entries, so "#FF0000," gives one.
        String colors = record.get("trackscolor");
        String[] colorTable = null;

        if (colors != null) {
            colorTable = colors.split(",");
        }

        List<String> colorList = new LinkedList<>();
        if (colorTable != null && colorTable.length > 0) {
            colorList = new LinkedList<>(Arrays.asList(colorTable));
        }
        // When trackscolor is absent, a single grey circle is shown.
        if (colorList.size() > 0) {
            int black = ContextCompat.getColor(getParentActivity(), R.color.black);

            if (colorList.size() >= 5) {
                holder.trackCircle1.setColor(StringUtils.isNullOrEmpty(colorList.get(0)) ? black : Color.parseColor(colorList.get(0).trim()));
                holder.trackCircle2.setColor(StringUtils.isNullOrEmpty(colorList.get(1)) ? black : Color.parseColor(colorList.get(1).trim()));
                holder.trackCircle3.setColor(StringUtils.isNullOrEmpty(colorList.get(2)) ? black : Color.parseColor(colorList.get(2).trim()));
                holder.trackCircle4.setColor(StringUtils.isNullOrEmpty(colorList.get(3)) ? black : Color.parseColor(colorList.get(3).trim()));
                holder.trackCircle5.setColor(StringUtils.isNullOrEmpty(colorList.get(4)) ? black : Color.parseColor(colorList.get(4).trim()));

                holder.trackColor1View.setVisibility(View.VISIBLE);
                holder.trackColor2View.setVisibility(View.VISIBLE);
                holder.trackColor3View.setVisibility(View.VISIBLE);
                holder.trackColor4View.setVisibility(View.VISIBLE);
                holder.trackColor5View.setVisibility(View.VISIBLE);

            } else if (colorList.size() == 4) {
                holder.trackCircle1.setColor(StringUtils.isNullOrEmpty(colorList.get(0)) ? black : Color.parseColor(colorList.get(0).trim()));
                holder.trackCircle2.setColor(StringUtils.isNullOrEmpty(colorList.get(1)) ? black : Color.parseColor(colorList.get(1).trim()));
                holder.trackCircle3.setColor(StringUtils.isNullOrEmpty(colorList.get(2)) ? black : Color.parseColor(colorList.get(2).trim()));
                holder.trackCircle4.setColor(StringUtils.isNullOrEmpty(colorList.get(3)) ? black : Color.parseColor(colorList.get(3).trim()));

                holder.trackColor1View.setVisibility(View.VISIBLE);
                holder.trackColor2View.setVisibility(View.VISIBLE);
                holder.trackColor3View.setVisibility(View.VISIBLE);
                holder.trackColor4View.setVisibility(View.VISIBLE);
                holder.trackColor5View.setVisibility(View.GONE);
            } else if (colorList.size() == 3) {
                holder.trackCircle1.setColor(StringUtils.isNullOrEmpty(colorList.get(0)) ? black : Color.parseColor(colorList.get(0).trim()));
                holder.trackCircle2.setColor(StringUtils.isNullOrEmpty(colorList.get(1)) ? black : Color.parseColor(colorList.get(1).trim()));
                holder.trackCircle3.setColor(StringUtils.isNullOrEmpty(colorList.get(2)) ? black : Color.parseColor(colorList.get(2).trim()));

                holder.trackColor1View.setVisibility(View.VISIBLE);
                holder.trackColor2View.setVisibility(View.VISIBLE);
                holder.trackColor3View.setVisibility(View.VISIBLE);
                holder.trackColor4View.setVisibility(View.GONE);
                holder.trackColor5View.setVisibility(View.GONE);
            } else if (colorList.size() == 2) {
                holder.trackCircle1.setColor(StringUtils.isNullOrEmpty(colorList.get(0)) ? black : Color.parseColor(colorList.get(0).trim()));
                holder.trackCircle2.setColor(StringUtils.isNullOrEmpty(colorList.get(1)) ? black : Color.parseColor(colorList.get(1).trim()));

                holder.trackColor1View.setVisibility(View.VISIBLE);
                holder.trackColor2View.setVisibility(View.VISIBLE);
                holder.trackColor3View.setVisibility(View.GONE);
                holder.trackColor4View.setVisibility(View.GONE);
                holder.trackColor5View.setVisibility(View.GONE);
            } else if (colorList.size() == 1) {
                holder.trackCircle1.setColor(StringUtils.isNullOrEmpty(colorList.get(0)) ? black : Color.parseColor(colorList.get(0).trim()));

                holder.trackColor1View.setVisibility(View.VISIBLE);
                holder.trackColor2View.setVisibility(View.GONE);
                holder.trackColor3View.setVisibility(View.GONE);
                holder.trackColor4View.setVisibility(View.GONE);
                holder.trackColor5View.setVisibility(View.GONE);
            } else {
                holder.trackCircle1.setColor(ContextCompat.getColor(getParentActivity(), R.color.grey));
                holder.trackColor1View.setVisibility(View.VISIBLE);
                holder.trackColor2View.setVisibility(View.GONE);
                holder.trackColor3View.setVisibility(View.GONE);
                holder.trackColor4View.setVisibility(View.GONE);
            }

        } else {
            holder.trackCircle1.setColor(ContextCompat.getColor(getParentActivity(), R.color.grey));
            holder.trackColor1View.setVisibility(View.VISIBLE);
            holder.trackColor2View.setVisibility(View.GONE);
            holder.trackColor3View.setVisibility(View.GONE);
            holder.trackColor4View.setVisibility(View.GONE);
            holder.trackColor5View.setVisibility(View.GONE);
        }

        // The first circle's border layer is always painted white. The layer with
        // track_border_circle must be a GradientDrawable for this cast.
        LayerDrawable ld = (LayerDrawable) holder.trackColor1View.getDrawable();
        ((GradientDrawable) ld.findDrawableByLayerId(R.id.track_border_circle)).setColor(ContextCompat.getColor(getParentActivity(), R.color.white));

        // The row height is the larger of the timeline height and the content height. The content
        // layout gets 45 extra pixels and the side line gets 30. For example, content 120 and
        // timeline 80 give a layout of 165 and a side line of 150.
        holder.timelineView.measure(0, 0);

        int height = holder.timelineView.getMeasuredHeight();

        if (alternateHeight > height) {
            height = alternateHeight;
        }

        holder.agendaLayout.getLayoutParams().height = height + 45;

        holder.sideLine.getLayoutParams().height = height + 30;
        // semi-transparent grey side line
        holder.sideLine.setBackground(ViewUtils.getBackgroundDrawable(0x66CCCCCC));
        holder.sideLine.requestLayout();

        // Meeting rows show the meeting icon in place of the timeline. The side line height is
        // then recomputed from the icon height against the content height, replacing the value set
        // above. For example, an icon of 60 against content of 120 gives 150.
        if (record.get("meetingstatus") != null) {
            holder.meetingImage.setVisibility(View.VISIBLE);
            holder.meetingImage.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_timeline_meeting, Localization.getColor("actionImageOverlayColor")));
            holder.timelineView.setVisibility(View.GONE);

            holder.meetingImage.measure(0, 0);
            int testHeight = holder.meetingImage.getMeasuredHeight();

            if (alternateHeight > testHeight) {
                testHeight = alternateHeight;
            }

            holder.sideLine.getLayoutParams().height = testHeight + 30;
            holder.sideLine.requestLayout();
        } else {
            holder.meetingImage.setVisibility(View.GONE);
            holder.timelineView.setVisibility(View.VISIBLE);
        }

    }
}
