package com.melvovio.app.modules.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.DateFormatter;

/**
 * One inbox message of the message list (Navigator.MESSAGE_DETAIL): the text of the row "id" of
 * table messages, or the argument "text", and the time it came.
 */
public class MessageDetailFragment extends BaseFragment {

    /**
     * Fills the detail layout for each new view. The message is read from the database on the main
     * thread.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_aventri_detail, container, false);
        // The row is looked up by the argument "id". The argument "text" is only the default for
        // its description.
        DataRecord message = DatabaseHelper.getRecord("messages", "id", getArgs().getString("id"));
        ((TextView) rootView.findViewById(R.id.textView)).setText(message.get("description", getArgs().getString("text", "")));
        ((TextView) rootView.findViewById(R.id.timestamp)).setText(DateFormatter.formatDateTime(getContext(), message.get("timestampcreated")));
        return rootView;
    }
}
