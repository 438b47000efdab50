/*
 * Signs a user in on the event server or sets a new password; subclasses reuse the form for other
 * endpoints. onCreate inflates the form, picks which fields are visible and wires the submit
 * button to send. send adds the app, event and session parameters to the typed fields and posts
 * them on a background thread. onAnswer, back on the main thread, shows an error or keeps the
 * returned session, starts the launcher when asked, and finishes with RESULT_OK.
 */
package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sign-in on the event server. Extras: "eventid", "homebutton" (an up button), "passwordRecovery"
 * (set a new password instead), "deleteAllEventData" (the event's stored data is removed first),
 * "restart". After signing in, the launcher starts anew for the event.
 */
public class Login extends TCActivity {
    /**
     * These fields are assigned in onCreate and are null before it runs; subclasses use them only
     * after super.onCreate.
     */
    protected EditText email;
    protected EditText code;
    protected EditText password;
    protected TextView message;

    public static Intent newIntent(Context context) {
        return new Intent(context, Login.class);
    }

    /**
     * These intents carry no eventid and no restart extra, so a successful sign-in only finishes
     * with RESULT_OK and starts no launcher.
     */
    public static Intent getLoginIntent(Context context) {
        return newIntent(context);
    }

    /** Sign-in to the current event. */
    public static Intent createIntent(Context context) {
        // Because eventid is set, a successful sign-in starts BaseLauncher.
        return newIntent(context).putExtra("eventid", Event.getInstance().getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.layout_login, findViewById(R.id.container));
        getSupportActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("homebutton", false));
        email = findViewById(R.id.email);
        code = findViewById(R.id.code);
        password = findViewById(R.id.password);
        message = findViewById(R.id.message);
        // The code field is hidden here; ActivateAccountActivity shows it.
        code.setVisibility(View.GONE);
        // The event's stored data is removed before the form is shown, so the removal does not
        // wait for the sign-in to succeed.
        if (getIntent().getBooleanExtra("deleteAllEventData", false)) {
            DatabaseHelper.deleteEventData(getIntent().getStringExtra("eventid"));
        }
        setTitle(R.string.login_title);
        TextView submit = findViewById(R.id.submit);
        // For password recovery, only the new password is sent, to password/reset, and the email
        // field is hidden.
        if (getIntent().getBooleanExtra("passwordRecovery", false)) {
            email.setVisibility(View.GONE);
            password.setHint(R.string.login_new_password);
            submit.setText(R.string.login_reset);
            submit.setOnClickListener(v -> send("password/reset", param("password", password)));
        } else {
            submit.setText(R.string.login_submit);
            submit.setOnClickListener(v -> send("login", param("email", email), param("password", password)));
        }
    }

    protected static NameValuePair param(String name, EditText field) {
        return new BasicNameValuePair(name, field.getText().toString().trim());
    }

    /**
     * Posts the fields with the app, the event and the current session to the endpoint. A 200
     * answer keeps the session it carries and opens the event; any other shows its error.
     */
    protected void send(final String endpoint, final NameValuePair... fields) {
        final String eventId = getIntent().getStringExtra("eventid");
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", Logger.appId));
        params.add(new BasicNameValuePair("eventid", eventId));
        // Parameters go in this order: appid, eventid, the session's login parameters, then the
        // form fields.
        params.addAll(UserSession.getLoginParams(this, Logger.appId, eventId));
        for (NameValuePair f : fields) {
            params.add(f);
        }
        // The earlier error is cleared before each request.
        message.setText("");
        // The post runs off the main thread, and the answer is handed back with runOnUiThread
        // because onAnswer changes views.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final String body = ApiClient.post(endpoint, params, this);
            runOnUiThread(() -> onAnswer(body));
        });
    }

    private void onAnswer(String body) {
        JSONObject answer;
        try {
            answer = new JSONObject(body);
        } catch (Exception e) {
            message.setText(R.string.login_failed);
            return;
        }
        // optString turns a numeric status into text, so both 200 and "200" count as success.
        if (!"200".equals(answer.optString("status"))) {
            message.setText(answer.optString("error"));
            return;
        }
        JSONObject data = answer.optJSONObject("data");
        // The session is replaced only when data holds a token; a 200 answer without a token still
        // goes on and finishes.
        if (data != null && data.has("token")) {
            UserSession.start(this, data);
        }
        if (getIntent().hasExtra("eventid") || getIntent().getBooleanExtra("restart", false)) {
            startActivity(new Intent(this, BaseLauncher.class));
        }
        // RESULT_OK tells a caller that started this screen for a result that the request
        // succeeded.
        setResult(RESULT_OK);
        finish();
    }
}
