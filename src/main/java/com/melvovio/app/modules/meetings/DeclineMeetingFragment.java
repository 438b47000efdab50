/*
 * Shows a single button that declines the meeting session given by argument id. The click sends
 * the refusal through MeetingRequest.Responder. Only on success is the signed-in user's persprog
 * row set to declined and the host activity finished with RESULT_OK. On failure, the server's
 * message appears in a dialog and the screen stays open.
 */
package com.melvovio.app.modules.meetings;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.views.AlertDialogs;

/**
 * Declining a meeting invitation (the session of the argument "id"): once the server has it, the
 * user's invitation is stored as declined and the screen closes with RESULT_OK.
 */
public class DeclineMeetingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        Button decline = new Button(getContext());
        decline.setText(Localization.getString("inbox_action_decline"));
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String sessionId = getArgs().getString("id");
                // Passing false as the last argument makes this a decline, which is sent as accept
                // "0".
                MeetingRequest.Responder.respond(getActivity(), new MeetingRequest.Responder.Callback() {
                    @Override
                    public void onSuccess() {
                        ContentValues values = new ContentValues();
                        values.put("meetingstatus", "declined");
                        // The local row is changed only after the server confirms, so a failed
                        // request leaves the stored status as it was. The row is matched by
                        // session id and the user's attendee id.
                        DatabaseHelper.update("persprog", values, "sessionid = ? AND attendeeid = ?", new String[]{sessionId, UserSession.getUserId(getActivity())});
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }

                    @Override
                    public void onError(String message) {
                        // The dialog is shown with an empty title and the message from the
                        // responder.
                        AlertDialogs.show(getActivity(), false, "", message);
                    }
                }, sessionId, false);
            }
        });
        layout.addView(decline);
        return layout;
    }
}
