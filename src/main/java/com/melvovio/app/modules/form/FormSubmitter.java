package com.melvovio.app.modules.form;

import android.content.Context;
import android.util.Base64;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.NetworkUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * A form's server side: the form of a launcher or of a linked object (with whether the signed-in
 * user has already submitted it), the submission of the entries of all screens, and the sticky
 * values kept on the device. Offline, a submission is kept and sent by ApiClient.syncOfflineData.
 */
public class FormSubmitter {

    public Object fetchDetailsByLauncher(Context context, String launcherId) {
        return fetchDetails(context, "launcherid", launcherId);
    }

    public Object fetchDetailsByLinkedObject(Context context, String linkedObjectId) {
        return fetchDetails(context, "linkedobjectid", linkedObjectId);
    }

    /**
     * The form record, with KEY_ALREADY_SUBMITTED when the server says that the user has sent it;
     * the server's error text when it refuses. Without an answer, the form stored with the event.
     */
    private Object fetchDetails(Context context, String key, String id) {
        // Starts from the login parameters and eventid of the current event; the lookup key is
        // added after them.
        List<NameValuePair> params = params(context);
        params.add(new BasicNameValuePair(key, id));
        String answer = ApiClient.post("form/details", params, context);
        // An empty answer means the server gave none. The form is then read from the stored forms
        // table.
        if (answer.isEmpty()) {
            // A linked object's destinationitemid is the id of its form in the stored forms table.
            DataRecord form = "launcherid".equals(key) ? DatabaseHelper.getRecord("forms", "launcherid", id)
                    : DatabaseHelper.getRecord("forms", "id", DatabaseHelper.getRecord("linkedobject", "id", id).get("destinationitemid", ""));
            // A record without "id" means no form is stored, so null is answered.
            return form.has("id") ? form : null;
        }
        try {
            JSONObject json = new JSONObject(answer);
            // Any status other than "200" is a refusal. Its error text is answered as a String, so
            // callers tell the three outcomes apart by type: DataRecord, String or null.
            if (!"200".equals(json.optString("status"))) {
                return json.optString("error");
            }
            JSONObject data = json.getJSONObject("data");
            JSONObject row = data.getJSONObject("form");
            DataRecord form = new DataRecord();
            // Every column of the form row is copied as text into the record.
            for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                String column = it.next();
                form.values.put(column, row.getString(column));
            }
            // Only a true "submitted" sets the flag. A missing or false value leaves it out.
            if (data.optBoolean("submitted")) {
                form.values.put("KEY_ALREADY_SUBMITTED", "1");
            }
            return form;
        } catch (JSONException e) {
            Logger.ErrorLog.log("FormSubmitter", "Bad form details: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends the entries of every screen, in screen order: {"status": "1"} when the server took
     * them, else {"status": "0", "error": its reason}; null when it can't be reached. Offline, the
     * submission is kept for later and null is answered. A picture entry's file is sent as Base64.
     */
    public Object submit(Context context, String formId, HashMap<Integer, JSONArray> screenData, String launcherId, String linkedObjectId, String anonymous) {
        JSONArray answers = new JSONArray();
        try {
            // The TreeMap orders the screens by their number, so entries go out in screen order
            // whatever the HashMap's order.
            for (JSONArray entries : new TreeMap<>(screenData).values()) {
                for (int i = 0; i < entries.length(); i++) {
                    // A copy, so removing the flag and replacing the value leave the caller's
                    // screenData unchanged.
                    JSONObject entry = new JSONObject(entries.getJSONObject(i).toString());
                    // The flag marks "value" as a file path, and the file's bytes replace it. The
                    // flag itself is not sent.
                    if (entry.optBoolean("KEY_FORM_ENCODE_FIELD_VALUE")) {
                        entry.remove("KEY_FORM_ENCODE_FIELD_VALUE");
                        entry.put("value", Base64.encodeToString(read(new File(entry.getString("value"))), Base64.NO_WRAP));
                    }
                    answers.put(entry);
                }
            }
        } catch (Exception e) {
            // One failing entry, such as an unreadable file, drops the whole submission. Nothing
            // is sent or kept.
            Logger.ErrorLog.log("FormSubmitter", "Entries not sent: " + e.getMessage());
            return null;
        }
        List<NameValuePair> params = params(context);
        params.add(new BasicNameValuePair("formid", formId));
        params.add(new BasicNameValuePair("launcherid", launcherId));
        params.add(new BasicNameValuePair("linkedobjectid", linkedObjectId));
        params.add(new BasicNameValuePair("anonymous", anonymous));
        params.add(new BasicNameValuePair("answers", answers.toString()));
        // This check comes after the answers are built, so a kept submission already holds the
        // encoded files.
        if (!NetworkUtils.isOnline(context)) {
            ApiClient.postLater("form/submit", params, context);
            return null;
        }
        String answer = ApiClient.post("form/submit", params, context);
        // No answer from the server gives null, the same as offline.
        if (answer.isEmpty()) {
            return null;
        }
        JSONObject result = new JSONObject();
        try {
            JSONObject json = new JSONObject(answer);
            boolean taken = "200".equals(json.optString("status"));
            result.put("status", taken ? "1" : "0");
            if (!taken) {
                result.put("error", json.optString("error"));
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    private static byte[] read(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            // The loop stops at end of stream (-1). Example: a 20000-byte file is read as 8192 +
            // 8192 + 3616 bytes.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static List<NameValuePair> params(Context context) {
        String eventId = Event.getCurrent().getId();
        List<NameValuePair> params = new ArrayList<>(UserSession.getLoginParams(context, Logger.appId, eventId));
        params.add(new BasicNameValuePair("eventid", eventId));
        return params;
    }

    /** Keeps the sticky fields' values (by field id) on the device, for the next forms. */
    public void saveOffline(Context context, HashMap<String, String> stickyValues) {
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences("formsticky", Context.MODE_PRIVATE).edit();
        // Only these field ids are overwritten. Kept values of other fields stay.
        for (String fieldId : stickyValues.keySet()) {
            editor.putString(fieldId, stickyValues.get(fieldId));
        }
        editor.apply();
    }

    /** The kept value of a sticky field; "" when there is none. */
    public String getStickyValue(Context context, String fieldId) {
        // A field with no kept value gives "".
        return context.getSharedPreferences("formsticky", Context.MODE_PRIVATE).getString(fieldId, "");
    }
}
