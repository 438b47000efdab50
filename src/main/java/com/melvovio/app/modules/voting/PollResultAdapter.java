/*
 * Binds a list of poll options to rows that show each option's text or image, its percentage
 * label, and a progress bar colored in the option's color. PollAnswerFragment uses it for every
 * chart type except "pie".
 */
package com.melvovio.app.modules.voting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Localization;

import java.util.ArrayList;
import java.util.List;

public class PollResultAdapter extends RecyclerView.Adapter<PollResultAdapter.ResultViewHolder> {

    private List<Option> options = new ArrayList<>();


    /**
     * Keeps the given list as it is; only options is stored.
     */
    public PollResultAdapter(List<Option> options , Context context , FragmentActivity activity) {
        this.options = options;
    }
    @NonNull
    @Override
    public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_result_item , parent , false);
        ResultViewHolder resultViewHolder = new ResultViewHolder(view);
        return resultViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ResultViewHolder holder, int position) {
        Option optionObject = options.get(position);
        holder.percentageText.setText(optionObject.getPercentage());
        String stringPercentage=optionObject.getPercentage();
        int intPercentage=0;
        stringPercentage=stringPercentage.replace("%","");
        Float floatPercentage = 0.0f;
        // A dotted value is parsed as a float and rounded, so "12.5%" gives 13 and "0.4%" gives 0.
        // "40%" is parsed directly as 40.
        boolean containDot = stringPercentage.contains(".");
        if(containDot){
            floatPercentage = Float.parseFloat(stringPercentage);
        }else {
            intPercentage = Integer.parseInt(stringPercentage);
        }
        if (floatPercentage > 0) {
            intPercentage = Math.round(floatPercentage);
        }
        // A bar is shown only for a positive rounded value, so 0% rows show the label alone.
        if(intPercentage>0){
            holder.percentageBar.setVisibility(View.VISIBLE);
            holder.percentageBar.setProgress(intPercentage);
        }else {
            holder.percentageBar.setVisibility(View.GONE);
        }
        // If the option's color string fails to parse, the bar falls back to black instead of
        // failing the bind.
        int barColor=Color.BLACK;
        try {
            barColor=Color.parseColor(optionObject.getColor());
        }catch (Exception e){
            e.printStackTrace();
        }
        // SRC_IN keeps the bar's shape and replaces its color.
        holder.percentageBar.getProgressDrawable().setColorFilter(
                barColor, android.graphics.PorterDuff.Mode.SRC_IN);
        // Options whose type is "text" show their text; other types show an image, loaded only for
        // a non-empty URL.
        if(optionObject.getType().equalsIgnoreCase("text")){
            holder.textView.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.GONE);
            holder.textView.setText(optionObject.getText());
        }else {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.textView.setVisibility(View.GONE);
            holder.imageView.setContentDescription("general_label_image");
            if(!StringUtils.isEmpty(optionObject.getImageUrl())){
                ImageLoader.load(optionObject.getImageUrl(), holder.imageView);
            }
        }
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public class ResultViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private ImageView imageView;
        private TextView percentageText;
        private ProgressBar percentageBar;

        /**
         * Styles the percentage label and gives it the localized button background color once,
         * when the row is created, instead of on every bind.
         */
        public ResultViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text_view_option);
            imageView=itemView.findViewById(R.id.image_view_option);
            percentageText=itemView.findViewById(R.id.text_view_percentage);
            percentageBar=itemView.findViewById(R.id.ProgressBarPercentage);
            ViewUtils.applyTextStyle(percentageText);
            ViewUtils.applyBackgroundColor(R.id.text_view_percentage, Localization.getColor("buttonBackgroundColor"), itemView);
        }
    }


}
