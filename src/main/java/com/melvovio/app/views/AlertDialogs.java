/*
 * show, showAlert, showConfirm, showConfirmDialog, showDialog and showMessage all chain down to
 * showInputDialog. The shorter forms fill the missing buttons and listeners with null, and the
 * forms without text pass no text, input type 0 and no hint. The list dialog and the time picker
 * use the platform's dialogs instead. withAlpha and createRoundedDrawable only build values and
 * show nothing.
 */
package com.melvovio.app.views;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.melvovio.app.utils.ListItem;

import java.util.Calendar;
import java.util.List;

/**
 * Shows the app's dialogs. The show forms all open one ConfirmDialog: (context, cancelable,
 * title, message[, positive[, negative]][, confirm listener[, negative listener]]). Dialogs asked
 * for off the main thread (a web page's script) open on it.
 */
public final class AlertDialogs {
    private AlertDialogs() {
    }

    /**
     * Gets the index in the list given to showListDialog and the label shown for that item.
     */
    public interface ItemListener {
        void onItemSelected(int position, String item);
    }

    public static void show(final Context context, final boolean cancelable, final String title, final String message, final String positive,
                            final String negative, final ConfirmDialog.ConfirmListener confirmListener, final ConfirmDialog.NegativeListener negativeListener) {
        // Goes through the input dialog with no preset text, input type 0 and no hint.
        showInputDialog(context, cancelable, title, message, null, 0, null, positive, negative, confirmListener, negativeListener);
    }

    public static void show(Context context, boolean cancelable, String title, String message) {
        show(context, cancelable, title, message, null, null, null, null);
    }

    public static void show(Context context, boolean cancelable, String title, String message, String positive, ConfirmDialog.ConfirmListener confirmListener) {
        show(context, cancelable, title, message, positive, null, confirmListener, null);
    }

    public static void showAlert(Context context, boolean cancelable, String title, String message) {
        // The same as the four-argument show, as are showConfirm and showMessage with four
        // arguments.
        show(context, cancelable, title, message);
    }

    public static void showAlert(Context context, boolean cancelable, String title, String message, String positive, ConfirmDialog.ConfirmListener confirmListener) {
        // The same as the six-argument show, as is showDialog.
        show(context, cancelable, title, message, positive, confirmListener);
    }

    public static void showConfirm(Context context, boolean cancelable, String title, String message) {
        show(context, cancelable, title, message);
    }

    public static void showConfirm(Context context, boolean cancelable, String title, String message, String positive, String negative,
                                   ConfirmDialog.ConfirmListener confirmListener, ConfirmDialog.NegativeListener negativeListener) {
        // The same as the eight-argument show, as is showConfirmDialog.
        show(context, cancelable, title, message, positive, negative, confirmListener, negativeListener);
    }

    public static void showConfirmDialog(Context context, boolean cancelable, String title, String message, String positive, String negative,
                                         ConfirmDialog.ConfirmListener confirmListener, ConfirmDialog.NegativeListener negativeListener) {
        show(context, cancelable, title, message, positive, negative, confirmListener, negativeListener);
    }

    public static void showDialog(Context context, boolean cancelable, String title, String message, String positive, ConfirmDialog.ConfirmListener confirmListener) {
        show(context, cancelable, title, message, positive, confirmListener);
    }

    public static void showMessage(Context context, boolean cancelable, String title, String message) {
        show(context, cancelable, title, message);
    }

    /** A dialog with a text field holding the text; the confirm listener reads it with getInput(). */
    public static void showInputDialog(final Context context, final boolean cancelable, final String title, final String message, final String text,
                                       final int inputType, final String hint, final String positive, final String negative,
                                       final ConfirmDialog.ConfirmListener confirmListener, final ConfirmDialog.NegativeListener negativeListener) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is created here rather than before posting, so its construction also
                // runs on the main thread.
                new ConfirmDialog(context, cancelable, title, message, text, inputType, hint, positive, negative, confirmListener, negativeListener).show();
            }
        });
    }

    private static void onMainThread(Runnable task) {
        // A thread with no looper gets null from myLooper, which is not the main looper, so the
        // task is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            // The posted task runs later, so a caller on another thread returns before the dialog
            // appears.
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /** A list to pick one item from, shown by its text; the listener gets its position and text. */
    public static void showListDialog(Context context, String title, List<?> items, final ItemListener listener) {
        // The labels are built once and kept for the click handler, so it reports the text that
        // was shown.
        final String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            // A ListItem shows its title and anything else shows its String.valueOf, so a null
            // item reads "null".
            labels[i] = items.get(i) instanceof ListItem ? ((ListItem) items.get(i)).getTitle() : String.valueOf(items.get(i));
        }
        new AlertDialog.Builder(context).setTitle(title).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row, and it equals the item's index in items because labels
                // follow that order.
                listener.onItemSelected(which, labels[which]);
            }
        }).show();
    }

    /** A clock to pick a time, starting at the hour and minute, in the device's 12/24 h style. */
    public static void showTimePicker(Context context, TimePickerDialog.OnTimeSetListener listener, int hour, int minute) {
        new TimePickerDialog(context, listener, hour, minute, DateFormat.is24HourFormat(context)).show();
    }

    public static void showTimePicker(Context context, TimePickerDialog.OnTimeSetListener listener) {
        Calendar now = Calendar.getInstance();
        // Starts at the current local time; HOUR_OF_DAY gives 0 to 23 whatever the display style.
        showTimePicker(context, listener, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    /** The colour at the opacity in percent: 5 gives a faint wash of it. */
    public static int withAlpha(int color, int alphaPercent) {
        // Keeps the RGB bits and puts the rounded percent of 255 in the top byte. For example, 5
        // gives 12.75, which rounds to 13 (0x0D), so 0xFF336699 becomes 0x0D336699. Values from 0
        // to 100 keep the result within 0 to 255.
        return (color & 0x00FFFFFF) | (Math.round(alphaPercent * 255 / 100f) << 24);
    }

    /** A pill (a circle on a square view) filled with the colour, with a stroke, dashed if asked. */
    public static Drawable createRoundedDrawable(int strokeWidth, int strokeColor, int dashWidth, int dashGap, int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        // A radius beyond half the view's shorter side gives fully round ends, which is why a
        // square view shows a circle.
        drawable.setCornerRadius(10000f);
        drawable.setColor(fillColor);
        // A dashWidth of 0 draws a solid stroke.
        drawable.setStroke(strokeWidth, strokeColor, dashWidth, dashGap);
        return drawable;
    }
}
