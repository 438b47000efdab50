package com.melvovio.app.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView that marks, in the link colour, the kinds of links its modes name: 0 hashtags,
 * 2 mentions (@name), 4 web addresses. Each setModeType adds a mode.
 */
public class MelvovioTextView extends TextView {
    private static final Pattern HASHTAG = Pattern.compile("#\\w+");
    private static final Pattern MENTION = Pattern.compile("@\\w+");
    /**
     * The set is not created here. setText creates it, because the TextView constructor calls
     * setText before the fields are set.
     */
    private Set<Integer> modes;

    public MelvovioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModeType(int mode) {
        modes.add(mode);
        // The current text is set again so that the new mode's marks are applied.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (modes == null) {
            // called by the TextView constructor, before the fields are set
            modes = new HashSet<>();
        }
        // Null text is shown as empty.
        SpannableString s = new SpannableString(text == null ? "" : text);
        mark(s, 0, HASHTAG);
        mark(s, 2, MENTION);
        mark(s, 4, Patterns.WEB_URL);
        // The type is always SPANNABLE, so the marks are kept whatever type was passed in.
        super.setText(s, BufferType.SPANNABLE);
    }

    private void mark(SpannableString s, int mode, Pattern pattern) {
        if (modes.contains(mode)) {
            for (Matcher m = pattern.matcher(s); m.find(); ) {
                // The colour is the link colour at the time the text is set. Matches are only
                // coloured and are not made clickable.
                s.setSpan(new ForegroundColorSpan(getLinkTextColors().getDefaultColor()), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
