/*
 * Reuses the sign-in form of Login to send an activation code to account/activate. Login.onCreate
 * builds the form, its fields and its own title and submit action. This onCreate then replaces the
 * title, hides the email field, shows the code field, shows the password field only with password
 * recovery, and rebinds the submit button. Login.send posts the request and handles the answer.
 */
package com.melvovio.app.modules.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aventri.solarmediaevents8210.R;

/**
 * Activates the signed-in registrant's account with the code the event sent; with password
 * recovery, a new password is set as well.
 */
public class ActivateAccountActivity extends Login {

    /**
     * Login reads these extras. eventid is posted with the request and, when set, starts the
     * launcher after success; homebutton shows the up button; restart also starts the launcher.
     */
    public static Intent newIntent(Activity activity, String eventId, boolean homeButton, boolean passwordRecovery, boolean restart) {
        return new Intent(activity, ActivateAccountActivity.class)
                .putExtra("eventid", eventId)
                .putExtra("homebutton", homeButton)
                .putExtra("passwordRecovery", passwordRecovery)
                .putExtra("restart", restart);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This call has to come first, because it inflates the layout and assigns email, code and
        // password, which are null until then.
        super.onCreate(savedInstanceState);
        setTitle(R.string.login_activate_title);
        final boolean passwordRecovery = getIntent().getBooleanExtra("passwordRecovery", false);
        email.setVisibility(View.GONE);
        code.setVisibility(View.VISIBLE);
        // With password recovery, Login has already given this field the new-password hint.
        password.setVisibility(passwordRecovery ? View.VISIBLE : View.GONE);
        TextView submit = findViewById(R.id.submit);
        submit.setText(R.string.login_activate);
        // This replaces the listener that Login.onCreate set, so a tap sends only
        // account/activate.
        submit.setOnClickListener(v -> {
            if (passwordRecovery) {
                send("account/activate", param("code", code), param("password", password));
            } else {
                send("account/activate", param("code", code));
            }
        });
    }
}
