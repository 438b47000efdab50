/*
 * Shows a single inbox message, finding it by conversation id, sender id and timestamp. newIntent
 * writes those three values under the same keys that runInBackground later reads from the fragment
 * arguments. When the view is created, a "load_from_db" task fetches the message through
 * MessageStore, marks it as read in the background and returns it. onTaskResult then shows either
 * the message image or a navbar-coloured background, followed by the body text and the formatted
 * time.
 */
package com.melvovio.app.modules.inbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.model.inbox.Message2;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.AlertDialogs;

public class MessageDetailFragment extends BaseFragment implements BackgroundTaskUtil.BackgroundTaskCallback {
    /**
     * Delegates to the overload with the message's conversation id, sender id and timestamp
     * string.
     */
    public static Intent newIntent(Context context, Message2 message) {
        return newIntent(context, message.getConversationId(), message.getSenderId(), message.getTimestampString());
    }

    public static Intent newIntent(Context context, int conversationId, int senderId, String timestamp) {
        Intent intent = new Intent(context, MessageDetailFragment.class);
        intent.putExtra("conv_id", conversationId);
        intent.putExtra("sender_id", senderId);
        intent.putExtra("message_timestamp", timestamp);
        return intent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(com.aventri.solarmediaevents8210.R.layout.layout_aventri_detail, null, false);
        // The background is the localized navbar colour passed through AlertDialogs.withAlpha with
        // 5.
        rootView.setBackgroundColor(AlertDialogs.withAlpha(Localization.Strings.getColor("navbarColor"), 5));
        ((TextView)rootView.findViewById(com.aventri.solarmediaevents8210.R.id.textView)).setTextColor(Localization.Strings.getColor("textcolor"));
        ((TextView)rootView.findViewById(com.aventri.solarmediaevents8210.R.id.timestamp)).setTextColor(Localization.Strings.getColor("textcolor"));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The task name must match the checks in runInBackground and onTaskResult, or the load is
        // ignored.
        BackgroundTaskUtil.execute(this, "load_from_db", null);
    }

    @Nullable
    @Override
    public Object runInBackground(String taskName, Object data) {
        if ("load_from_db".equals(taskName)) {
            Bundle args = getArguments();
            // The lookup needs all three values together: the int ids and the timestamp string
            // written by newIntent.
            Message2 message = MessageStore.getMessage(args.getInt("conv_id"), args.getInt("sender_id"), args.getString("message_timestamp"));
            // The message is marked as read here, in the background task, before any of its
            // content reaches the screen.
            message.markAsRead();
            return message;
        }
        return null;
    }

    @Override
    public void onTaskStart(String taskName) { }

    @Override
    public void onTaskProgress(String taskName, Object data) { }

    @Override
    public void onTaskResult(String taskName, Object data) {
        // The instanceof test also rejects a null result, such as the one runInBackground returns
        // for an unknown task name.
        if ("load_from_db".equals(taskName) && (data instanceof Message2)) {
            Message2 message2 = (Message2)data;
            // With an image, the image view is shown, given a localized description and loaded
            // with a placeholder. Without one, the image is hidden and backgroundColorView takes
            // the navbar colour.
            if (message2.hasImage()) {
                rootView.findViewById(R.id.image).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.image).setContentDescription(Localization.Strings.getString("general_label_image"));
                ImageLoader.load((ImageView)rootView.findViewById(R.id.image), message2.getImageUrl(), com.aventri.solarmediaevents8210.R.drawable.placeholder_image);
            } else {
                rootView.findViewById(com.aventri.solarmediaevents8210.R.id.backgroundColorView).setBackgroundColor(Localization.Strings.getColor("navbarColor"));
                rootView.findViewById(R.id.image).setVisibility(View.GONE);
            }

            ViewUtils.setTextById(com.aventri.solarmediaevents8210.R.id.textView, rootView, message2.getBody());
            ((TextView)rootView.findViewById(com.aventri.solarmediaevents8210.R.id.timestamp)).setText(DateFormatter.formatTime(getContext(), message2.getTimestamp()));

        }
    }
}
