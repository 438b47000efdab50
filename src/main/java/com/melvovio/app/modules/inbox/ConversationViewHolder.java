package com.melvovio.app.modules.inbox;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.model.inbox.Message2;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.LoopdImageView;

/**
 * Binds one Message2 into an inbox row. The timestamp and image views are looked up on every bind.
 */
public class ConversationViewHolder extends RecyclerView.ViewHolder {

    private TextView bodyText;
    private View unreadIndicator;
    private TextView titleText;
    private LoopdImageView avatarImage;
    /** The row, which takes the taps. */
    public final View itemContainer;


    public ConversationViewHolder(@NonNull View itemView) {
        super(itemView);
        itemContainer = itemView;
        bodyText = itemView.findViewById(R.id.text);
        titleText = itemView.findViewById(R.id.title);
        unreadIndicator = itemView.findViewById(com.aventri.solarmediaevents8210.R.id.unreadIndicator);
    }

    /**
     * coloringIndicator is a color applied to the unread marker's background. A null message
     * leaves the row showing whatever was bound before.
     */
    public final void bind(Message2 message, int coloringIndicator) {

        if (message != null) {
            bodyText.setText(message.getBody());

            // Expanded messages show the whole body with no ellipsis.
            if (message.isExpanded()) {
                bodyText.setMaxLines(Integer.MAX_VALUE);
                bodyText.setEllipsize(null);
            }

            // The title shows only for expanded messages with a non-empty title.
            if (!message.isExpanded()) {
                titleText.setVisibility(View.GONE);
            } else if (StringUtils.isEmpty(message.getTitle())) {
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(message.getTitle());
            }

            TextView timeText = itemView.findViewById(com.aventri.solarmediaevents8210.R.id.timestamp);
            timeText.setText(DateFormatter.formatTime(message.getTimestamp()));
            timeText.setContentDescription(DateFormatter.formatAccessibleTime(message.getTimestamp(), itemView.getContext()));

            avatarImage = itemView.findViewById(R.id.image);

            if (message.hasImage()) {
                itemView.findViewById(R.id.image).setVisibility(View.VISIBLE);
                ImageLoader.load(avatarImage, message.getImageUrl(), com.aventri.solarmediaevents8210.R.drawable.placeholder_image);
                itemView.findViewById(R.id.image).setContentDescription(Localization.Strings.getString("general_label_image"));
            } else {
                itemView.findViewById(R.id.image).setVisibility(View.GONE);
            }

            if (message.isRead()) {
                unreadIndicator.setVisibility(View.INVISIBLE);
                bodyText.setTypeface(ViewUtils.Fonts.regular);
                titleText.setTypeface(ViewUtils.Fonts.regular);
                timeText.setTypeface(ViewUtils.Fonts.regular);
            } else {
                Drawable background = itemView.findViewById(com.aventri.solarmediaevents8210.R.id.unreadIndicator).getBackground();
                // The drawable type decides how the tint is set. Any other background type keeps
                // its own color.
                if (background instanceof ShapeDrawable) {
                    ((ShapeDrawable)background).getPaint().setColor(coloringIndicator);
                } else if (background instanceof GradientDrawable) {
                    ((GradientDrawable)background).setColor(coloringIndicator);
                } else if (background instanceof ColorDrawable) {
                    ((ColorDrawable)background).setColor(coloringIndicator);
                }
                unreadIndicator.setVisibility(View.VISIBLE);
                bodyText.setTypeface(ViewUtils.Fonts.bold);
                titleText.setTypeface(ViewUtils.Fonts.bold);
                // The timestamp stays regular weight even on unread rows.
                timeText.setTypeface(ViewUtils.Fonts.regular);
            }
        }
    }

    /**
     * Returns a row to read styling. The timestamp typeface is left as it was.
     */
    public void resetStyle() {
        bodyText.setTypeface(ViewUtils.Fonts.regular);
        titleText.setTypeface(ViewUtils.Fonts.regular);
        unreadIndicator.setVisibility(View.INVISIBLE);
    }
}
