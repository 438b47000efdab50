/*
 * Stand-in for the image viewer library behind PhotoViewer.kt (not served by Maven Central): a
 * full-screen dialog that pages through the images (each shown by the caller's loader), with an
 * overlay view above them, pinch zoom, and the thumbnail it opened from hidden while it shows.
 * Only the members that PhotoViewer calls.
 */
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stfalcon.imageviewer.listeners.OnImageChangeListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

public class StfalconImageViewer<T> {
    private final Dialog dialog;
    private ImageView transitionImage;

    private StfalconImageViewer(final Builder<T> b) {
        dialog = new Dialog(b.context, b.hiddenStatusBar ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar);
        ViewPager pager = new ViewPager(b.context);
        pager.setBackgroundColor(Color.BLACK);
        pager.setPageMargin(b.imageMargin);
        pager.setPadding(b.containerPadding, b.containerPadding, b.containerPadding, b.containerPadding);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return b.images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                if (b.zooming) {
                    zoomable(image);
                }
                b.loader.loadImage(image, b.images.get(position));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(b.startPosition, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (b.imageChangeListener != null) {
                    b.imageChangeListener.onImageChange(position);
                }
            }
        });
        FrameLayout root = new FrameLayout(b.context);
        root.addView(pager);
        if (b.overlay != null) {
            root.addView(b.overlay);
        }
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> updateTransitionImage(null));
    }

    /** The thumbnail of the image shown: hidden while the viewer shows it. */
    public void updateTransitionImage(ImageView image) {
        if (transitionImage != null) {
            transitionImage.setVisibility(View.VISIBLE);
        }
        transitionImage = image;
        if (image != null && dialog.isShowing()) {
            image.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Pinch zoom only, from 1x to 4x, by scaling the whole ImageView, so a zoomed image cannot be
     * panned and a double tap does nothing; the library zooms through PhotoView, where a double
     * tap zooms and a zoomed image can be dragged.
     */
    private static void zoomable(final ImageView image) {
        final ScaleGestureDetector detector = new ScaleGestureDetector(image.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float scale = Math.max(1f, Math.min(4f, image.getScaleX() * d.getScaleFactor()));
                image.setScaleX(scale);
                image.setScaleY(scale);
                return true;
            }
        });
        image.setOnTouchListener((v, event) -> detector.onTouchEvent(event) && image.getScaleX() > 1f);
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> loader;
        private int startPosition;
        private OnImageChangeListener imageChangeListener;
        private ImageView transitionImage;
        private int imageMargin;
        private int containerPadding;
        private boolean hiddenStatusBar = true;
        private boolean zooming = true;
        private View overlay;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = images;
            this.loader = imageLoader;
        }

        public Builder<T> withStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public Builder<T> withImageChangeListener(OnImageChangeListener listener) {
            imageChangeListener = listener;
            return this;
        }

        public Builder<T> withTransitionFrom(ImageView image) {
            transitionImage = image;
            return this;
        }

        public Builder<T> withImageMarginPixels(int pixels) {
            imageMargin = pixels;
            return this;
        }

        public Builder<T> withContainerPaddingPixels(int pixels) {
            containerPadding = pixels;
            return this;
        }

        public Builder<T> withHiddenStatusBar(boolean hidden) {
            hiddenStatusBar = hidden;
            return this;
        }

        public Builder<T> allowZooming(boolean allow) {
            zooming = allow;
            return this;
        }

        public Builder<T> withOverlayView(View view) {
            overlay = view;
            return this;
        }

        /** Shows the viewer at the start position. */
        public StfalconImageViewer<T> show() {
            StfalconImageViewer<T> viewer = new StfalconImageViewer<>(this);
            // The dialog opens at once, with no animation from the thumbnail, and closes only as a
            // plain Dialog does; the library animates opening and closing from that image and can
            // also be dismissed by swiping.
            viewer.dialog.show();
            viewer.updateTransitionImage(transitionImage);
            return viewer;
        }
    }
}
