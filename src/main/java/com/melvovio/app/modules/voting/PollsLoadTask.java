/*
 * Builds and runs the voting API calls for a fragment through its activity's LoaderManager.
 * start() packs the event id and language into an AsyncInputOperations under id 200001 and starts
 * or restarts that loader, with the fragment as callbacks. fetch() adds the sign-in parameters,
 * picks the endpoint by operation id, and parses the answer into PollObject or PollQuestionObject
 * items inside a VotingResponseObject. When the body is empty, a stored SQL query carried by the
 * operations, if there is one, is read from the local database instead.
 */
package com.melvovio.app.modules.voting;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.network.ApiLoader;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The voting API's calls, by loader id: 200001 the event's polls, 200002 and 200004 a poll's
 * questions with their results, 200003 a vote. Each call carries the user's sign-in. When the
 * server can't be reached, a call with a query is answered from the local store (status
 * "dbsuccess").
 */
public class PollsLoadTask implements ApiLoader.Task {
    private static final int POLLS = 200001;
    private static final int VOTE = 200003;

    private final BaseFragment fragment;

    public PollsLoadTask(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /** Loads the event's polls with loader 200001 of the fragment's activity, for the fragment. */
    @SuppressWarnings("unchecked")
    public void start() {
        FragmentActivity activity = fragment.getActivity();
        // A detached fragment has no activity and so no loader manager, so the load is skipped.
        if (activity == null) {
            return;
        }
        String eventId = Event.getInstance().getId();
        List<ParcelableNameValuePair> params = new ArrayList<>();
        params.add(new ParcelableNameValuePair("eventid", eventId));
        params.add(new ParcelableNameValuePair("lang", DeviceUtils.getLanguage(activity, eventId)));
        Bundle b = new Bundle();
        b.putParcelable("votingRequestObject", new AsyncInputOperations(POLLS, new VotingRequestObject(params, true)));
        LoaderManager manager = activity.getSupportLoaderManager();
        // The fragment must implement LoaderCallbacks<Object>, or this cast throws
        // ClassCastException.
        LoaderManager.LoaderCallbacks<Object> callbacks = (LoaderManager.LoaderCallbacks<Object>) fragment;
        // restartLoader replaces an existing loader so the new bundle applies; forceLoad starts
        // the load in both cases.
        if (manager.getLoader(POLLS) == null) {
            manager.initLoader(POLLS, b, callbacks).forceLoad();
        } else {
            manager.restartLoader(POLLS, b, callbacks).forceLoad();
        }
    }

    public void load() {
        start();
    }

    @Override
    public Object fetch(AsyncInputOperations operations) {
        if (operations == null) {
            return null;
        }
        Context context = TCApplication.getInstance();
        VotingRequestObject request = (VotingRequestObject) operations.getRequest();
        // Copied so the sign-in parameters added next don't change the request's own list.
        List<NameValuePair> params = new ArrayList<NameValuePair>(request.getParams());
        params.addAll(AppPrefs.UserSession.getLoginParams(context, Logger.appId, Event.getInstance().getId()));
        int id = operations.getId();
        // 200003 posts to voting/vote and 200001 gets voting/polls; every other id, such as 200002
        // or 200004, gets voting/questions.
        String body = id == VOTE ? ApiClient.post("voting/vote", params, context)
                : ApiClient.get(id == POLLS ? "voting/polls" : "voting/questions", params, context, request.isEncoded());
        if (body.isEmpty()) {
            return operations.getQuery() == null ? null : fromStore(operations.getQuery());
        }
        try {
            JSONObject answer = new JSONObject(body);
            List<Object> items = new ArrayList<>();
            JSONArray data = answer.optJSONArray("data");
            for (int i = 0; data != null && i < data.length(); i++) {
                // Items from the polls call become PollObject and all others PollQuestionObject,
                // matching getPolls and getData of the response.
                items.add(id == POLLS ? new PollObject(data.getJSONObject(i)) : new PollQuestionObject(data.getJSONObject(i)));
            }
            // A missing status stays null, and an error key that is absent or JSON null gives a
            // null error.
            return new VotingResponseObject(answer.optString("status", null), answer.isNull("error") ? null : answer.getString("error"), items);
        } catch (JSONException e) {
            // Any parse failure, including a data element that isn't an object, yields null
            // instead of a response.
            return null;
        }
    }

    /** The questions that the query reads from the local store. */
    private static VotingResponseObject fromStore(String query) {
        List<Object> items = new ArrayList<>();
        try {
            // Each row's columns become string keys of a question object, so the store answers in
            // the same shape as the server, with status "dbsuccess" marking the source.
            for (DataRecord row : DatabaseHelper.rawQuery(query)) {
                JSONObject json = new JSONObject();
                for (Map.Entry<String, String> e : row.values.entrySet()) {
                    json.putOpt(e.getKey(), e.getValue());
                }
                items.add(new PollQuestionObject(json));
            }
        } catch (JSONException e) {
            return null;
        }
        return new VotingResponseObject("dbsuccess", null, items);
    }
}
