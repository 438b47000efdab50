package com.melvovio.app.modules.favorites.email;

import android.app.Activity;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.ConfirmDialog;

/**
 * Asks for the e-mail address that mails go to, with the message of the given text key. A valid
 * address is kept as the session's e-mail and the listener is told; the dialog stays open until
 * one is typed or it is cancelled.
 */
public class EmailSetupDialog {

    public interface Listener {
        void onConfirm();
    }

    private final Activity activity;
    private final Listener listener;
    private final String messageKey;

    public EmailSetupDialog(Activity activity, Listener listener, String messageKey) {
        this.activity = activity;
        this.listener = listener;
        this.messageKey = messageKey;
    }

    public void show() {
        AlertDialogs.showInputDialog(activity, true, "", Localization.get(messageKey), "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, activity.getString(R.string.login_email),
                null, Localization.get("general_alert_button_cancel"), new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(View v, ConfirmDialog dialog) {
                        // Trimmed first, so spaces around a pasted address do not fail the check.
                        String email = dialog.getInput().trim();
                        // An invalid address neither saves nor closes the dialog; it waits for a
                        // valid one.
                        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            UserSession.setEmail(activity, email);
                            dialog.dismiss();
                            // The listener is told only after the e-mail is saved.
                            listener.onConfirm();
                        }
                    }
                }, null);
    }
}
