/*
 * Feeds a ViewPager one ImageView per URL, each loaded through ImageLoader at full size with no
 * placeholder and fitted by the given scale type. The constructor fills the optional indicator
 * with round dots, and setPrimaryItem recolours them whenever the pager settles on a page, so the
 * dot at the current position is dark.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pages of images, one URL each, scaled as asked. The indicator gets a dot per page; the dot of the
 * page shown is dark, the others light.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private final Activity activity;
    private final List<String> urls;
    private final LinearLayout indicator;
    private final ImageView.ScaleType scaleType;

    public ImagePagerAdapter(Activity activity, List<String> urls, LinearLayout indicator, ImageView.ScaleType scaleType) {
        this.activity = activity;
        this.urls = urls;
        this.indicator = indicator;
        this.scaleType = scaleType;
        if (indicator != null) {
            indicator.removeAllViews();
            // Each dot is 8 dp square with a margin of half that on every side, so neighbouring
            // dots sit 8 dp apart.
            int size = DisplayUtils.dpToPx(8, activity);
            // The size check leaves a single image or an empty list without dots: three URLs give
            // three dots, one URL gives none.
            for (int i = 0; i < urls.size() && urls.size() > 1; i++) {
                View dot = new View(activity);
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                dot.setBackground(shape);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(size / 2, size / 2, size / 2, size / 2);
                indicator.addView(dot, params);
            }
            // Colours the first dot dark before the pager has made any page primary.
            select(0);
        }
    }

    private void select(int position) {
        // Casts each child's background to GradientDrawable, which holds for the dots the
        // constructor adds; with no dots the loop does nothing.
        for (int i = 0; indicator != null && i < indicator.getChildCount(); i++) {
            ((GradientDrawable) indicator.getChildAt(i).getBackground()).setColor(i == position ? 0xFF616161 : 0xFFE0E0E0);
        }
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(activity);
        image.setScaleType(scaleType);
        ImageLoader.load(image, urls.get(position));
        container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The ImageView itself is the page's key object, which is why isViewFromObject compares by
        // identity and destroyItem removes it as it is.
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        select(position);
    }
}
