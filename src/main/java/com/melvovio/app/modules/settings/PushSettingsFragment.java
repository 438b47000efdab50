/*
 * Lists every event of the app with a switch showing whether push notifications are enabled for
 * it, and sends each toggle to the server. A switch change shows a loading state on its row and
 * starts a background task with this fragment as callback and the identifier "checked_changed".
 * doInBackground registers a push token if none is stored, sends push/enable or push/disable, and
 * the response handler writes the server's enabled state into the local pushtoken table. When the
 * task reports back, the row's switch is shown again.
 */
package com.melvovio.app.modules.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.PushHelper;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.switches.SwitchCellAdapter;
import com.melvovio.app.utils.switches.SwitchCellAdapter.SwitchItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSettingsFragment extends BaseListFragment implements BackgroundTaskUtil.BackgroundTaskCallback {

    private EventToggleAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fetch events
        List<DataRecord> events = DatabaseHelper.queryList("events", "appid", Logger.appId, "name COLLATE NOCASE");

        List<SwitchItem> adapterItems = new ArrayList<SwitchItem>();
        for (DataRecord event : events) {

            // Each event's switch starts from its pushtoken row; an absent enabled value defaults
            // to "1", so events without a stored choice show as enabled.
            DataRecord pushToken = DatabaseHelper.queryRecord("pushtoken", "eventid", event.getString("id"));

            adapterItems.add(new SwitchItem(
                    event.getString("id"),
                    event.getString("name"),
                    pushToken.getString("enabled", "1").equals("1")
            ));
        }


        adapter = new EventToggleAdapter(getContext(), adapterItems);
        setListAdapter(adapter);

    }

    @Override
    public Object doInBackground(String identifier, Object input) {

        // Both the identifier and the input type are checked; any other input is returned
        // unchanged without a request.
        if ("checked_changed".equals(identifier) && input instanceof CheckedChange) {
            CheckedChange checkedChange = (CheckedChange) input;

            // The new switch state picks the endpoint: on sends push/enable, off sends
            // push/disable.
            String api = checkedChange.enabled ? "push/enable" : "push/disable";

            // get appid to construct a push request
            DataRecord event = DatabaseHelper.queryRecord("events", "id", checkedChange.eventId);
            DataRecord pushToken = DatabaseHelper.queryRecord("pushtoken", "eventid", checkedChange.eventId);

            // The app id is taken from the event row and used both for token registration and for
            // the request.
            String appId = event.getString("appid");

            // make sure we have a notification token, otherwise we cant very well disable notifications
            if (!pushToken.hasValue("token")) {
                // register for a push token
                PushHelper.register(getContext(), appId, checkedChange.eventId);

                // Re-fetch the push token we *should* now have
                pushToken = DatabaseHelper.queryRecord("pushtoken", "eventid", checkedChange.eventId);
            }

            // execute the request for push/enable or push/disable
            final ApiRequest request = new ApiRequest(getContext(), api);
            // Push token local id
            request.put("id", pushToken.getString("id"));
            // app id of this event
            request.put("appid", appId);
            // eventid local identifier
            request.put("eventid", checkedChange.eventId);
            // Device id
            request.put("deviceid", DeviceUtils.getDeviceId(getContext()));

            // Operating system (android or ios)
            request.put("os", "android");

            // Make sure the response of the request syncs with our local push token
            request.setResponseHandler(new ApiRequest.ResponseHandler() {

                @Override
                protected void onResponse(JSONObject response) throws JSONException {
                    super.onResponse(response);

                    // parse response JSON object

                    if (response.has("id")) {
                        String id = response.getString("id");

                        if (response.has("isdisabled")) {
                            int isDisabled = response.getInt("isdisabled");

                            // store the server's enabled state locally
                            ContentValues values = new ContentValues();
                            // Only an isdisabled value of 1 stores enabled as false; any other
                            // value, such as 0 or 2, stores true.
                            values.put("enabled", isDisabled != 1);
                            // The id from the response is escaped as an SQL string literal before
                            // it goes into the where clause.
                            DatabaseHelper.update("pushtoken", values, "id = " + DatabaseUtils.sqlEscapeString(id));

                        }
                    }
                }
            });
            request.execute();
        }

        // Returning the input hands the same CheckedChange, with its row view, on to
        // onTaskFinished and onTaskResult.
        return input;
    }

    @Override
    public void onTaskFinished(String identifier, Object result) {
        if ("checked_changed".equals(identifier) && result instanceof CheckedChange) {
            CheckedChange checkedChange = (CheckedChange) result;
            // Undoes the loading state set in onSwitchChanged for this row.
            adapter.showSwitch(checkedChange.view);
        }
    }

    @Override
    public void onTaskResult(String identifier, Object result) {
        if ("checked_changed".equals(identifier) && result instanceof CheckedChange) {
            CheckedChange checkedChange = (CheckedChange) result;
            // Same restore as in onTaskFinished, so the switch shows again whichever callback
            // arrives.
            adapter.showSwitch(checkedChange.view);
        }
    }

    @Override
    public void onPreExecute(String s) {

    }

    /**
     * Carries a toggle from the UI into the background task and back, including the row view whose
     * loading state must later be cleared.
     */
    private class CheckedChange {
        private String eventId;
        private boolean enabled;
        private View view;

        public CheckedChange(View view, String eventId, boolean enabled) {
            this.eventId = eventId;
            this.enabled = enabled;
            this.view = view;
        }
    }

    private class EventToggleAdapter extends SwitchCellAdapter {

        public EventToggleAdapter(Context context, List<SwitchItem> items) {
            super(context, items);
        }

        @Override
        protected void onSwitchChanged(View view, String eventId, boolean newEnabledState) {
            // The row shows a loading state until one of the task callbacks calls showSwitch for
            // the same view.
            showLoading(view);
            BackgroundTaskUtil.execute(PushSettingsFragment.this, PushSettingsFragment.this, "checked_changed",
                    new CheckedChange(view, eventId, newEnabledState));
        }
    }
}
