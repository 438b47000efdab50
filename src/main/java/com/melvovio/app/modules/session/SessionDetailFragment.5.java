package com.melvovio.app.modules.session;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.modules.voting.PollVoteListener;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.appearance.Localization;
import com.melvovio.app.utils.db.DB;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.views.LabelView;
import java.util.ArrayList;
import java.util.List;

public class SessionDetailFragment extends BaseFragment implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, PollVoteListener {
    private String agendaId;
    View rootView;
    private boolean fromAgenda;
    private volatile String sessionId;
    DataRecord session;
    private String currentType = Constants.DEFAULT_TYPE;

    private int errorColor = Color.rgb(231, 76, 60);
    private int warningColor = Color.rgb(243, 156, 18);
    private int accentColor = Color.rgb(46, 204, 113);

    private String pendingKey;
    private SessionLoadTask loadTask;
    private boolean isMyAgenda;

    public void loadSessionRegistration(Object obj1, Object obj2) {
        // obj1 is the session record, obj2 the optional agenda record
        DataRecord sesnObj = (DataRecord) obj1;

        DataRecord agndObj = (DataRecord) obj2;

        List<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>();
        // The event id comes from the session field, not from obj1, so the field must already be
        // set.
        params.add(new ParcelableNameValuePair("eventid",
                session.get("eventid")));

        params.add(new ParcelableNameValuePair("sessionid", sesnObj
                .get("id")));

        AgendaRequestObject obj = new AgendaRequestObject(params, false);

        // With no agenda record the request is sent without an agenda id.
        if (agndObj != null)
            obj.setAgendaId(agndObj.get("id"));

        AsyncInputOperations postInit = new AsyncInputOperations(
                100021, obj);

        Bundle b = new Bundle();
        b.putParcelable("agendaRequestObject", postInit);

        Loader<Object> loader = getActivity()
                .getSupportLoaderManager().getLoader(
                        100021);

        // An existing loader keeps the arguments it was created with, so it is restarted to pick
        // up the new bundle. forceLoad makes both branches fetch now rather than return cached
        // data.
        if (loader != null) {// refresh the associated Loaders and render the
            // resulting data.
            getActivity().getSupportLoaderManager()
                    .restartLoader(100021, b, this)
                    .forceLoad();
        } else {
            // do an init for loaders
            getActivity().getSupportLoaderManager()
                    .initLoader(100021, b, this)
                    .forceLoad();
        }
    }

    private void runAsyncRequest(String objTag, String keyValue) {
        // Cancel and cleanup if we're already doing something
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Store what we're doing
        loadTask = new SessionLoadTask(this, objTag);
        loadTask.execute(keyValue);
    }

    private void showRegistrationRequired(TextView tvTitle, TextView tv,
                                          LinearLayout layoutStatus) {
        tvTitle.setVisibility(View.VISIBLE);
        tv.setVisibility(View.GONE);
        layoutStatus.removeAllViews();
        TextView status = (TextView) layoutStatus.getChildAt(0);
        if (status == null) {
            layoutStatus.addView(new LabelView(getActivity(),
                    Localization.getString("session_label_registrationrequired"), warningColor, warningColor, true));
        } else if (Localization.getString("session_label_registered")
                .equalsIgnoreCase(status.getText().toString())) {
            status.setText(Localization.getString("session_label_registrationrequired"));
        } else if (Localization.getString("session_label_registrationrequired")
                .equalsIgnoreCase(status.getText().toString())) {
            // Don't re-add our message when we have the right one
        } else {
            layoutStatus.addView(new LabelView(getActivity(),
                    Localization.getString("session_label_registrationrequired"), warningColor, warningColor, true));
        }
    }

    private void showRegistrationStatus(TextView tvTitle, TextView tv,
                                        LinearLayout layoutStatus, boolean isFull) {
        tvTitle.setVisibility(View.GONE);
        tv.setVisibility(View.VISIBLE);
        layoutStatus.removeAllViews();
        // When full, the full label becomes child 0. Its text matches neither registration label,
        // so the registered label is appended after it and both show.
        if (isFull) {
            LabelView lv = new LabelView(getActivity(),
                    Localization.getString("session_label_full"),
                    errorColor, errorColor, true);
            layoutStatus.addView(lv);
        }
        TextView status = (TextView) layoutStatus.getChildAt(0);
        if (status == null) {
            layoutStatus.addView(new LabelView(getActivity(),
                    Localization.getString("session_label_registered"), accentColor, accentColor, true));
        } else if (status.getText().toString().equalsIgnoreCase(Localization.getString("session_label_registrationrequired"))) {
            status.setText(Localization.getString("session_label_registered"));
        } else if (status.getText().toString()
                .equalsIgnoreCase(Localization.getString("session_label_registered"))) {
            // Don't re-add our message when we have the right one
        } else {
            layoutStatus.addView(new LabelView(getActivity(),
                    Localization.getString("session_label_registered"), accentColor, accentColor, true));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        // From the agenda, the session record is the first row of that agenda. If no row is found,
        // session keeps its earlier value.
        if (fromAgenda) {
            if (!StringUtils.isEmpty(sessionId)
                    && !StringUtils.isEmpty(agendaId)) {
                List<DataRecord> list = DB
                        .getAgenda(agendaId);

                if (list.size() > 0) {
                    session = list.get(0);

                    if (session
                            .get("ismyagenda") != null) {
                        // Only "0" or "1" changes isMyAgenda; a null or any other value leaves the
                        // previous setting.
                        if (session.get(
                                "ismyagenda").equalsIgnoreCase("0")) {
                            isMyAgenda = false;
                        } else if (session
                                .get("ismyagenda").equalsIgnoreCase(
                                        "1")) {
                            isMyAgenda = true;
                        }
                    }
                }
            }
        } else {
            // Outside the agenda, the record is looked up in sessions by id.
            session = DB.getFirst("sessions",
                    "id", sessionId);
        }

        // Sharing is offered only for events matching "10" or "107" and only for non-meetings. A
        // missing meeting value counts as "0".
        if ((EventUtils.matches(
                "10", session
                        .get("eventid")) || EventUtils.matches(
                "107", session
                        .get("eventid")))
                && session.get(
                "meeting", "0").equals("0")
                ) {
            // Item id 498 identifies the share action when the item is selected.
            MenuItem share = menu.add(0, 498, 0,
                    Localization.getString("session_action_share"));
            // The share item sits in the action bar only if there is room, otherwise in the
            // overflow menu.
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            // The icon is tinted with the localized navigation color so it matches the bar.
            share.setIcon(ViewUtils.getColoredDrawable(getActivity(),
                    R.drawable.icon_share,
                    Localization.getColor("navigationColor")));
        }
    }
}
