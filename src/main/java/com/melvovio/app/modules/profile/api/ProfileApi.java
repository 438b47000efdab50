package com.melvovio.app.modules.profile.api;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.AttendeeSync;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The signed-in registrant's profile on the event server: saving it (profile/update), and what the
 * profile and settings screens' push switches ask of it.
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

    /** Whether there is a profile to use: someone is signed in. */
    public static boolean isEnabled() {
        return UserSession.isLoggedIn();
    }

    public static boolean getAll() {
        return isEnabled();
    }

    /** The signed-in registrant's profile as stored. */
    public static DataRecord getProfileData(Activity activity) {
        return UserSession.getProfile(activity);
    }

    public static DataRecord getAll(Activity activity) {
        return getProfileData(activity);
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
        for (int i = 0; i < fields.length; i += 2) {
            params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        final android.content.Context app = activity.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            boolean saved = false;
            try {
                if (image.exists()) {
                    params.add(new BasicNameValuePair("image", Base64.encodeToString(Files.readAllBytes(image.toPath()), Base64.NO_WRAP)));
                }
                JSONObject answer = new JSONObject(ApiClient.post("profile/update", params, app));
                if ("200".equals(answer.optString("status"))) {
                    AttendeeSync.sync(answer.getJSONObject("data"));
                    saved = true;
                }
            } catch (Exception e) {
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
