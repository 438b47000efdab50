/*
 * Shows a poll question's answer options as rows, each with either text or an image plus a check
 * icon, and keeps at most one option selected. The options' own checked flags drive what
 * onBindViewHolder draws. The row click handler in OptionViewHolder changes those flags, tells the
 * listener the chosen id (or null when a row is unchecked), and then redraws every row.
 * selectedOption is shared between the constructor and the click handler so that the previous
 * choice can be unchecked when another row is tapped.
 */
package com.melvovio.app.modules.voting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Localization;

import java.util.ArrayList;
import java.util.List;

public class PollOptionsAdapter extends RecyclerView.Adapter<PollOptionsAdapter.OptionViewHolder> {
    private Context context;
    private List<Option> options = new ArrayList<>();
    /**
     * The option currently marked checked, used by the click handler to uncheck it when a
     * different row is chosen; null when nothing is selected.
     */
    private Option selectedOption;
    private OnOptionSelectedListener listener;

    public PollOptionsAdapter(List<Option> options, Context context, FragmentActivity activity, OnOptionSelectedListener listener) {
        this.options = options;
        // If several options arrive already checked, the last one in list order becomes
        // selectedOption; if none are checked it stays null.
        for (Option option : options) {
            if (option.isChecked()) {
                selectedOption = option;
            }
        }
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        Option option = options.get(position);
        // Holders are reused across positions, so the row is tagged with its current option for
        // the click handler to read back on each tap.
        holder.rowView.setTag(option);
        if(option.isChecked()){
            holder.checkboxView.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.voting_option_check, Localization.getColor("actionImageOverlayColor")));
        }else {
            holder.checkboxView.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.voting_option_uncheck, ContextCompat.getColor(context, R.color.dark_grey)));
        }
        // Any type other than "text" (compared case-insensitively) is drawn as an image option.
        if (option.getType().equalsIgnoreCase("text")) {
            holder.textView.setVisibility(View.VISIBLE);
            holder.textView.setText(option.getText());
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            // Accessibility - Image description
            holder.imageView.setContentDescription("general_label_image");
            holder.textView.setVisibility(View.GONE);
            // An empty image URL skips loading, leaving the image view with whatever drawable it
            // already holds.
            if (!StringUtils.isEmpty(option.getImageUrl())) {
                ImageLoader.load(option.getImageUrl(), holder.imageView);
            }
        }
        holder.checkboxView.setTag(option);
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_question_item, parent, false);
        return new OptionViewHolder(view);
    }
    
    public class OptionViewHolder extends RecyclerView.ViewHolder {
        private View rowView;
        private ImageView checkboxView, imageView;
        private TextView textView;

        public OptionViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            checkboxView = (ImageView) rowView.findViewById(R.id.image_view_checkbox);
            textView = (TextView) rowView.findViewById(R.id.text_view_option);
            imageView = (ImageView) rowView.findViewById(R.id.image_view_option);
            // Starts with a grey unchecked icon; onBindViewHolder replaces it with the real state
            // for the bound option.
            checkboxView.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.voting_option_uncheck, ContextCompat.getColor(context, R.color.grey)));
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Option option = (Option) v.getTag();
                    // The previous selection is unchecked only in its data here; its row shows the
                    // change after notifyDataSetChanged below redraws all rows.
                    if(selectedOption != null && selectedOption != option){
                        selectedOption.setChecked(false);
                    }
                    ImageView tintedCheckbox = (ImageView) v.findViewById(R.id.image_view_checkbox);
                    // Tapping the already checked option deselects it and reports null, so the
                    // fragment's Vote button will again ask for a choice; otherwise the tapped
                    // option becomes the checked one and its id is reported.
                    if(option.isChecked()){
                        tintedCheckbox.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.voting_option_uncheck, ContextCompat.getColor(context, R.color.grey)));
                        option.setChecked(false);
                        listener.setSelectedAnswerId(null);
                    } else {
                        tintedCheckbox.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.voting_option_check, Localization.getColor("actionImageOverlayColor")));
                        listener.setSelectedAnswerId(option.getId());
                        option.setChecked(true);
                        selectedOption = option;
                    }
                    // A full refresh is needed because the previously selected row, which may be
                    // anywhere in the list, must be redrawn with its unchecked icon.
                    PollOptionsAdapter.this.notifyDataSetChanged();
                    // Announces the tapped row to accessibility services after its check state
                    // changes.
                    OptionViewHolder.this.rowView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            });
            
        }
    }
}
