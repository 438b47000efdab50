package com.melvovio.app.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.StringUtils;

/**
 * The app's message and question dialog: a title, a message, a text field if asked for, and a
 * positive button with an optional negative one. A button without a listener just closes the
 * dialog.
 */
public class ConfirmDialog extends Dialog {

    public interface ConfirmListener {
        void onConfirm(View v, ConfirmDialog dialog);
    }

    public interface NegativeListener {
        void onNegative(View v, ConfirmDialog dialog);
    }

    private EditText input;

    /**
     * With input text (may be "") the dialog holds a text field of the input type and hint; with
     * no negative text it has one button. No positive text gives the OK button.
     */
    public ConfirmDialog(Context context, boolean cancelable, String title, String message, String inputText, int inputType, String hint,
                         String positive, String negative, final ConfirmListener confirmListener, final NegativeListener negativeListener) {
        super(context);
        // This must come before setContentView below, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(cancelable);
        int padding = DisplayUtils.dpToPx(20, context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 20dp on three sides, 10dp at the bottom under the buttons.
        layout.setPadding(padding, padding, padding, padding / 2);

        // Title and message appear only when not empty, so a dialog may hold just buttons.
        if (!StringUtils.isEmpty(title)) {
            TextView titleView = addText(layout, title, 18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        if (!StringUtils.isEmpty(message)) {
            addText(layout, message, 16);
        }
        // null means no field and "" gives an empty one; getInput relies on input staying null
        // without it.
        if (inputText != null) {
            input = new EditText(context);
            input.setInputType(inputType);
            input.setHint(hint);
            input.setText(inputText);
            layout.addView(input, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        // Added first, so the positive button ends up last, at the end of the row.
        if (negative != null) {
            addButton(buttons, negative).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener the button closes the dialog; with one the dialog stays
                    // open unless the listener dismisses it.
                    if (negativeListener == null) {
                        dismiss();
                    } else {
                        negativeListener.onNegative(v, ConfirmDialog.this);
                    }
                }
            });
        }
        // An empty or null positive text takes the localized OK text.
        addButton(buttons, StringUtils.isEmpty(positive) ? Localization.get("general_alert_button_ok") : positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the negative button: a listener has to dismiss the dialog itself.
                if (confirmListener == null) {
                    dismiss();
                } else {
                    confirmListener.onConfirm(v, ConfirmDialog.this);
                }
            }
        });
        layout.addView(buttons, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    private static TextView addText(LinearLayout layout, String text, int size) {
        TextView view = new TextView(layout.getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setPadding(0, 0, 0, DisplayUtils.dpToPx(12, layout.getContext()));
        layout.addView(view);
        return view;
    }

    private static Button addButton(LinearLayout buttons, String text) {
        Button button = new Button(buttons.getContext());
        // A button always has a word on it.
        button.setText(StringUtils.isEmpty(text) ? "OK" : text);
        buttons.addView(button);
        return button;
    }

    /** The text typed in the field; "" for a dialog without one. */
    public String getInput() {
        return input == null ? "" : input.getText().toString();
    }
}
