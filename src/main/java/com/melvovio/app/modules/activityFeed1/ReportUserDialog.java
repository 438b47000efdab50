/*
 * Reports a user in two steps. show() asks for a reason in an input dialog. On confirm, send()
 * builds the request from the login params, the event, the device, the reported user's id, the
 * reason and the source. The request runs on a new thread, and a toast on the UI thread then says
 * whether it arrived.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.ConfirmDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports a user to the event's organisers: asks for the reason, then sends it (with the module
 * the report comes from) to the event server and tells whether it arrived.
 */
public class ReportUserDialog {
    private final Activity activity;
    private final DataRecord user;
    private final String source;

    public ReportUserDialog(Activity activity, DataRecord user, String source) {
        this.activity = activity;
        this.user = user;
        this.source = source;
    }

    public void show() {
        // trim() removes the gap when a part is empty: "" + " " + "Ng" gives "Ng".
        String name = (user.get("firstname", "") + " " + user.get("name", "")).trim();
        AlertDialogs.showInputDialog(activity, true, Localization.get("general_label_reportuser"),
                String.format(Localization.get("activityfeed_alert_message_report_reason_android"), name), "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, null,
                Localization.get("general_label_reportuser"), Localization.get("general_alert_button_cancel"), new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(View v, ConfirmDialog dialog) {
                        dialog.dismiss();
                        // The dialog is dismissed before the request starts, and the reason is
                        // trimmed but may still be empty.
                        send(dialog.getInput().trim());
                    }
                }, null);
    }

    private void send(final String reason) {
        // The login params are copied into a new list, so the extra params go into the copy.
        final List<NameValuePair> params = new ArrayList<>(AppPrefs.UserSession.getLoginParams(activity, Logger.appId, Event.getInstance().getId()));
        params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
        params.add(new BasicNameValuePair("deviceid", DeviceUtils.getDeviceId(activity)));
        params.add(new BasicNameValuePair("reporteduserid", user.get("id")));
        params.add(new BasicNameValuePair("reason", reason));
        params.add(new BasicNameValuePair("source", source));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only an answer containing exactly "status":"200" counts as sent. Any other text,
                // such as spacing around the colon, gets the connection-error message.
                final boolean sent = ApiClient.post("user/report", params, activity).contains("\"status\":\"200\"");
                // The toast is shown on the UI thread because the check above runs on the
                // background thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, Localization.get(sent ? "activityfeed_alert_message_user_reported"
                                : "general_alert_message_please_check_your_connection"), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }
}
