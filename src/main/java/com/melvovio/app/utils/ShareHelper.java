package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import share.image.callback.ShareCallback;

/**
 * Shares texts, links and images through the apps the user picks.
 */
public final class ShareHelper {
    private ShareHelper() {
    }

    /** Shares the text, with the url on a line of its own, and the image when given. */
    public static void share(Activity activity, String text, Uri image, String chooserTitle, String url) {
        // A null or empty url shares the text alone, with no trailing line break. Text "Hi" with
        // url "U" gives "Hi\nU".
        send(activity, StringUtils.isEmpty(url) ? text : text + "\n" + url, image, chooserTitle, -1);
    }

    public static void share(Activity activity, String text, Uri image, String chooserTitle) {
        // A null url means the text alone.
        share(activity, text, image, chooserTitle, null);
    }

    public static void shareText(Activity activity, String chooserTitle, String text, String url) {
        share(activity, text, null, chooserTitle, url);
    }

    /**
     * Downloads the image, saves it among the device's pictures and shares it with the text; the
     * callback keeps the saved image to remove it later. The share is started for a result with
     * the request code (below 0: none). Without the image the text is shared alone.
     */
    public static void shareImage(final int requestCode, final Activity activity, final String title, final String text, final String imageUrl,
                                  final ShareCallback callback) {
        // The image is downloaded off the main thread. The chooser is opened back on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String saved = null;
                try (InputStream in = new URL(imageUrl).openStream()) {
                    // decodeStream returns null when the data is not an image. Then nothing is
                    // saved and the text is shared alone.
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        // insertImage returns null when the picture cannot be stored, which also
                        // leads to a text-only share.
                        saved = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, text);
                    }
                } catch (IOException e) {
                    Log.w("ShareHelper", "Image not loaded: " + imageUrl);
                }
                final Uri image = saved == null ? null : Uri.parse(saved);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (image != null) {
                            // The callback only hears about images that were actually saved.
                            callback.onShared(activity, image);
                        }
                        send(activity, text, image, title, requestCode);
                    }
                });
            }
        }).start();
    }

    /**
     * A requestCode below 0 makes startActivityForResult act like startActivity, so no result
     * comes back.
     */
    private static void send(Activity activity, String text, Uri image, String chooserTitle, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The MIME type decides which apps the chooser offers.
        intent.setType(image == null ? "text/plain" : "image/*");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (image != null) {
            intent.putExtra(Intent.EXTRA_STREAM, image);
            // The receiving app needs the read grant to open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivityForResult(Intent.createChooser(intent, chooserTitle), requestCode);
    }
}
