package com.melvovio.app.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Once the description has closed, its button opens it again. */
class CollapseListener extends AnimatorListenerAdapter {
    private final HtmlDescriptionView view;

    CollapseListener(HtmlDescriptionView view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Set only when the animation ends; until then the button keeps the listener it had.
        view.expandButton.setOnClickListener(v -> view.requestExpand());
    }
}
