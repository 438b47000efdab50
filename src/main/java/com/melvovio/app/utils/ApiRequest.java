package com.melvovio.app.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A call to the event server built up by parameters: execute() POSTs it and hands the answer's
 * data object to the response handler when the status is "200". Started on the main thread, the
 * call runs in the background and the handler on the main thread; started on another thread, both
 * run there, before execute() returns.
 */
public class ApiRequest {
    private final Context context;
    private final String endpoint;
    private final List<NameValuePair> params = new ArrayList<>();
    private ResponseHandler handler;

    public ApiRequest(Context context, String endpoint) {
        this.context = context;
        this.endpoint = endpoint;
    }

    /**
     * The default does nothing, so a handler overrides only what it needs.
     */
    public static abstract class ResponseHandler {
        /** Gets the answer's data. */
        protected void onResponse(JSONObject data) throws JSONException {
        }
    }

    public void put(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
    }

    /** Adds the pairs, e.g. the sign-in parameters; none when null. */
    public void put(List<? extends NameValuePair> pairs) {
        if (pairs != null) {
            params.addAll(pairs);
        }
    }

    public void put(ResponseHandler handler) {
        this.handler = handler;
    }

    public void setResponseHandler(ResponseHandler handler) {
        put(handler);
    }

    public void execute() {
        // Off the main thread the call blocks, and the handler runs before execute() returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            answer(ApiClient.post(endpoint, params, context));
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        // The thread pool lets several requests run at once, unlike ApiClient.sync's serial
        // executor.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final String body = ApiClient.post(endpoint, params, context);
            main.post(() -> answer(body));
        });
    }

    private void answer(String body) {
        try {
            // "" from an unreachable server throws here and is only logged.
            JSONObject answer = new JSONObject(body);
            if ("200".equals(answer.optString("status")) && handler != null) {
                JSONObject data = answer.optJSONObject("data");
                // A missing or non-object data still calls the handler, with an empty object.
                handler.onResponse(data == null ? new JSONObject() : data);
            } else if (!"200".equals(answer.optString("status"))) {
                Logger.log("ApiRequest", endpoint + ": " + answer.optString("error"));
            }
        } catch (JSONException e) {
            // A JSONException thrown by the handler is logged here as well.
            Logger.log("ApiRequest", endpoint + ": " + e.getMessage());
        }
    }
}
