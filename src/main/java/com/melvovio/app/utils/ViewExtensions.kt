package com.melvovio.app.utils

import android.view.View

/** The view helpers of [ViewUtils2] as extensions of View. */
fun View.show() = ViewUtils2.show(this)

fun View.hide() = ViewUtils2.hide(this)

/**
 * gone() does the same as hide(): both call ViewUtils2.hide.
 */
fun View.gone() = ViewUtils2.hide(this)
