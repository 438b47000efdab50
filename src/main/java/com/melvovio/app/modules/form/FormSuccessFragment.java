/*
 * Shows a form confirmation screen from a fixed layout. It fills the message, the image's content
 * description and a Done button with localized strings and colors, records a "Submit" analytics
 * event once the activity is created, and goes back through Navigator when Done is tapped.
 */
package com.melvovio.app.modules.form;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;

public class
        FormSuccessFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_form_success, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        Analytics2.track(this, Analytics2.createEvent("44", "Submit", null));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Form success message
        TextView tvSuccess = (TextView) view.findViewById(R.id.tv_form_success);
        tvSuccess.setTextColor(Localization.Strings.getColor("textcolor"));
        Bundle bundle = getArguments();

        String confirmationText = "";
        if(bundle != null){
            // The message may be missing or empty; either way the localized default is shown
            // instead.
            confirmationText = bundle.getString("ConfirmationText");
        }

        if (StringUtils.isEmpty(confirmationText)) {
            confirmationText = Localization.Strings.getString("form_label_submission_successful");
        }

        tvSuccess.setText(confirmationText);

        // Form success image
        View ivSuccess = view.findViewById(R.id.iv_success);
        ivSuccess.setContentDescription(Localization.Strings.getString("general_label_image"));

        // Done button
        Button btDone = (Button) view.findViewById(R.id.bt_done);
        btDone.setText(Localization.Strings.getString("general_action_done"));
        btDone.setOnClickListener(this);
        int buttonTextColor = Localization.Strings.getColor("textcolorButtons");
        int buttonBackgroundColor = Localization.Strings.getColor("buttonBackgroundColor");
        btDone.setTextColor(buttonTextColor);
        // The cast requires the layout to give the button a GradientDrawable background. Its color
        // and 10-pixel corner radius are set here from the localized button color.
        GradientDrawable drawable = (GradientDrawable) btDone.getBackground();
        drawable.setColor(buttonBackgroundColor);
        drawable.setCornerRadius(10f);
        btDone.setTypeface(null, Typeface.BOLD);

        ViewUtils.applyStyle((ViewGroup) view);
    }

    @Override
    public void onClick(View v) {
        // Only the Done button uses this listener, so any click leaves the screen.
        Navigator.goBack(this);
    }
}
