/*
 * Builds a sign-in form in code and posts its fields to the server's "login" endpoint for the
 * current event. The constructor lays out the message, e-mail, password and submit button in a
 * padded vertical column, and the button starts signIn. signIn reads the fields on the main
 * thread, posts them on a pooled background thread, and hands the answer back to onAnswer through
 * a main-looper Handler. onAnswer starts the user session and calls onSignedIn only on a "200"
 * status. Any other answer, or a body that fails to parse, rewrites the message text and leaves
 * the dialog open for another try.
 */
package com.melvovio.app.modules.user.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks who the user is: their e-mail and password for the current event, signed in on the event
 * server. Once signed in (the session then has the user's id) the dialog closes and calls back;
 * otherwise it shows the server's error and stays open.
 */
public class UserInfoDialog extends Dialog {
    private final Runnable onSignedIn;
    private final EditText email;
    private final EditText password;
    private final TextView message;

    public UserInfoDialog(Context context, Runnable onSignedIn, String text) {
        super(context);
        this.onSignedIn = onSignedIn;
        setTitle(R.string.login_title);
        int padding = DisplayUtils.dpToPx(20, context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        message = new TextView(context);
        message.setText(text);
        email = new EditText(context);
        email.setHint(R.string.login_email);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = new EditText(context);
        password.setHint(R.string.login_password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button submit = new Button(context);
        submit.setText(R.string.login_submit);
        submit.setOnClickListener(v -> signIn());
        layout.addView(message);
        layout.addView(email);
        layout.addView(password);
        layout.addView(submit);
        setContentView(layout);
    }

    private void signIn() {
        // The fields are read here on the main thread, before the background hop, because the
        // EditText views must not be touched from the pool thread.
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", Logger.appId));
        params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
        // Only the e-mail is trimmed; the password is sent exactly as typed, including any
        // surrounding spaces.
        params.add(new BasicNameValuePair("email", email.getText().toString().trim()));
        params.add(new BasicNameValuePair("password", password.getText().toString()));
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final String body = ApiClient.post("login", params, getContext());
            // Posting back keeps every view change on the main thread, even though the request
            // itself ran in the pool.
            main.post(() -> onAnswer(body));
        });
    }

    private void onAnswer(String body) {
        try {
            JSONObject answer = new JSONObject(body);
            // optString gives an empty string when status is missing, so an answer without it
            // falls to the error branch.
            if ("200".equals(answer.optString("status"))) {
                // The session is started before dismiss and the callback, so onSignedIn already
                // finds the user's data stored.
                UserSession.start(getContext(), answer.getJSONObject("data"));
                dismiss();
                onSignedIn.run();
            } else {
                message.setText(answer.optString("error"));
            }
        } catch (Exception e) {
            // A malformed or empty body makes new JSONObject throw, and so does a "200" answer
            // lacking a data object; both show the generic failure text.
            message.setText(R.string.login_failed);
        }
    }
}
