package share.image.callback;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the images that ShareHelper.shareImage saved to the device for a share, and removes them
 * when the sharing screen releases it.
 */
public class ShareCallback {
    private final List<Uri> images = new ArrayList<>();
    private Context context;

    /** The image saved for a share, to be removed on release. */
    public void onShared(Context context, Uri image) {
        // The application context is kept, not the caller's, so no activity is held after its
        // screen goes.
        this.context = context.getApplicationContext();
        images.add(image);
    }

    public void release() {
        // If nothing was shared, the loop never runs, so a null context is never touched.
        for (Uri image : images) {
            context.getContentResolver().delete(image, null, null);
        }
        images.clear();
    }
}
