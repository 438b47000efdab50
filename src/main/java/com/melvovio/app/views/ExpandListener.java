/*
 * Swaps the description button's click action only when the expand animation has ended, so the
 * button turns into a collapse control once opening is finished.
 */
package com.melvovio.app.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Once the description has opened, its button closes it. */
class ExpandListener extends AnimatorListenerAdapter {
    private final HtmlDescriptionView view;

    ExpandListener(HtmlDescriptionView view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.expandButton.setOnClickListener(v -> view.requestCollapse());
    }
}
