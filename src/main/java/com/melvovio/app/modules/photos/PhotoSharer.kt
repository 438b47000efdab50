package com.melvovio.app.modules.photos

import android.app.Activity
import android.content.Context
import com.melvovio.app.utils.ShareHelper
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import share.image.callback.ShareCallback

/** Shares a photo with its message; the copy saved for the share goes when the disposable is disposed. */
class PhotoSharer {
    fun share(context: Context, url: String, message: String, disposable: CompositeDisposable) {
        // Sharing needs an Activity. Any other context returns without sharing and adds nothing to
        // the disposable.
        val activity = context as? Activity ?: return
        val saved = ShareCallback()
        // The release is added before the share starts, so disposing releases the saved copy.
        disposable.add(Disposables.fromAction { saved.release() })
        ShareHelper.shareImage(-1, activity, null, message, url, saved)
    }
}
