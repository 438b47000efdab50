package com.melvovio.app.modules.profile.api;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.AttendeeSync;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.PushHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The signed-in registrant's profile on the event server: saving it (profile/update), and push for
 * the open event turned on or off (push/enable, push/disable), as the profile and settings screens'
 * push switches ask.
 */
public final class ProfileApi {
    private ProfileApi() {
    }

    /** Hears how a save went, or a load's start and end; each screen overrides the ones it uses. */
    public interface ProfileListener {
        default void onSaveFailed() {
        }

        default void onSaveSucceeded() {
        }

        default void onStart() {
        }

        default void onComplete() {
        }
    }

    /** Turns push for the open event on; whether the server took it. */
    public static Boolean isEnabled() {
        return setPush(TCApplication.getInstance(), true);
    }

    public static Boolean getAll() {
        return isEnabled();
    }

    /** Turns push for the open event off; whether the server took it. */
    public static Boolean getProfileData(Activity activity) {
        return setPush(activity, false);
    }

    public static Boolean getAll(Activity activity) {
        return getProfileData(activity);
    }

    /**
     * Sends push/enable or push/disable for this device's token of the open event (registered
     * first when it has none) and keeps the server's answer in pushtoken.enabled. Runs on a
     * background thread, where the request answers before this returns.
     */
    private static Boolean setPush(Context context, boolean enable) {
        String eventId = Event.getInstance().getId();
        // A device with no stored token for the event registers first. The record is then read
        // again below for its id.
        if (!DatabaseHelper.queryRecord("pushtoken", "eventid", eventId).hasValue("token")) {
            PushHelper.register(context, Logger.appId, eventId);
        }
        ApiRequest request = new ApiRequest(context, enable ? "push/enable" : "push/disable");
        String[] fields = {"id", DatabaseHelper.queryRecord("pushtoken", "eventid", eventId).getString("id"), "appid", Logger.appId,
                "eventid", eventId, "deviceid", DeviceUtils.getDeviceId(context), "os", "android"};
        // The fields are name/value pairs, so the array must keep an even length.
        for (int i = 0; i < fields.length; i += 2) {
            request.put(fields[i], fields[i + 1]);
        }
        // This is an array so the handler can set it. It stays false unless the handler has run
        // before it is read.
        final boolean[] done = {false};
        request.setResponseHandler(new ApiRequest.ResponseHandler() {
            @Override
            protected void onResponse(JSONObject data) {
                ContentValues values = new ContentValues();
                // An "isdisabled" of 1 stores "0". Any other value, including a missing one,
                // stores "1".
                values.put("enabled", data.optInt("isdisabled") == 1 ? "0" : "1");
                // This is true only when a pushtoken row with the answered id was updated.
                done[0] = DatabaseHelper.update("pushtoken", values, "id = ?", new String[]{data.optString("id")}) > 0;
            }
        });
        request.execute();
        return done[0];
    }

    /**
     * Sends the fields, with the picture when its file exists (as Base64), and keeps the profile
     * that the server answers; the listener hears the outcome on the main thread.
     */
    public static void updateProfile(final ProfileListener listener, Activity activity, String id, String eventId, String firstName, String lastName,
                                     String company, String function, String email, String phone, String description, String country, String imageUrl, final File image) {
        final List<NameValuePair> params = UserSession.getLoginParams(activity, Logger.appId, eventId);
        String[] fields = {"id", id, "eventid", eventId, "firstname", firstName, "name", lastName, "company", company, "function", function,
                "email", email, "phonenr", phone, "description", description, "country", country, "imageurl", imageUrl};
        // The fields are name/value pairs, so the array must keep an even length.
        for (int i = 0; i < fields.length; i += 2) {
            params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        // The application context stays valid while the background post runs, even after the
        // activity is gone.
        final android.content.Context app = activity.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            boolean saved = false;
            try {
                // The file is read here, off the main thread. NO_WRAP keeps the Base64 text on one
                // line.
                if (image.exists()) {
                    params.add(new BasicNameValuePair("image", Base64.encodeToString(Files.readAllBytes(image.toPath()), Base64.NO_WRAP)));
                }
                JSONObject answer = new JSONObject(ApiClient.post("profile/update", params, app));
                // Any status other than "200" counts as a failed save. The answered profile is
                // synced only on success.
                if ("200".equals(answer.optString("status"))) {
                    AttendeeSync.sync(answer.getJSONObject("data"));
                    saved = true;
                }
            } catch (Exception e) {
                // Failures of the file, the network or the JSON all end in onSaveFailed. The
                // listener always hears exactly one of the two outcomes.
                Logger.log("ProfileApi", "profile not saved: " + e.getMessage());
            }
            final boolean done = saved;
            main.post(() -> {
                if (done) {
                    listener.onSaveSucceeded();
                } else {
                    listener.onSaveFailed();
                }
            });
        });
    }
}
