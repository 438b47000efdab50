package com.melvovio.app.views;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.Localization;

/**
 * A row of tabs over a ViewPager, one per page with the page's title: a tap shows its page, and
 * the tab of the shown page is marked (bold, full colour; the others faded).
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabs;
    private ViewPager pager;
    private int textColor = Color.BLACK;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The tabs sit in one row, which scrolls sideways when it is wider than the strip.
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        addView(tabs);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // A page change only re-marks the tabs. It does not rebuild them.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mark();
            }
        });
        // The pager's adapter must be set before this call. The tabs are rebuilt whenever its data
        // changes.
        pager.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                build();
            }
        });
        build();
    }

    /**
     * Joins the strip to the activity's bar: the container takes the bar's colour (navbarColor),
     * the bar drops its shadow and the tab titles take the bar's text colour (navigationColor).
     */
    public void attach(Activity activity, View container) {
        // attach must come after setViewPager, because build reads the pager.
        container.setBackgroundColor(Localization.getColor("navbarColor"));
        View bar = activity.findViewById(R.id.toolbar);
        if (bar != null) {
            bar.setElevation(0);
        }
        textColor = Localization.getColor("navigationColor");
        // The tabs are rebuilt so that they take the new text colour.
        build();
    }

    private void build() {
        // All tabs are recreated, so their count and titles follow the adapter.
        tabs.removeAllViews();
        int padding = DisplayUtils.dpToPx(16, getContext());
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // The page number is captured as a final copy for the tap handler.
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            tab.setOnClickListener(v -> pager.setCurrentItem(page));
            tabs.addView(tab);
        }
        mark();
    }

    private void mark() {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            boolean shown = i == pager.getCurrentItem();
            // Other tabs keep the colour's RGB with alpha 0x99 (60%). For example, 0xFF202020
            // becomes 0x99202020.
            tab.setTextColor(shown ? textColor : (textColor & 0x00FFFFFF) | 0x99000000);
            tab.setTypeface(null, shown ? Typeface.BOLD : Typeface.NORMAL);
            // The selected state lets a tab's selector drawables follow the shown page.
            tab.setSelected(shown);
        }
    }
}
