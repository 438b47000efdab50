package com.melvovio.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.TCApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Images by URL, downloaded once into the app's cache.
 */
public final class ImageLoader {
    private ImageLoader() {
    }

    public interface ImageCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Loads the image, scaled down to about height x width, in the background; the callback gets
     * it on the main thread, or null when it can't be had.
     */
    public static void load(final String url, final int height, final int width, final ImageCallback callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final Bitmap bitmap = decode(fetch(url), height, width);
            new Handler(Looper.getMainLooper()).post(() -> callback.onBitmapLoaded(bitmap));
        });
    }

    /** Downloads the images of the app's and the event's appearance, ahead of their use. */
    public static void preloadEventImages(String eventId) {
        for (DataRecord r : DatabaseHelper.query("appearance", "type = 'image' AND appid", Logger.appId)) {
            fetch(r.get("value"));
        }
        for (DataRecord r : DatabaseHelper.query("eventappearance", "type", "image")) {
            fetch(r.get("value"));
        }
    }

    private static Bitmap decode(File file, int height, int width) {
        if (file == null) {
            return null;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), o);
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        while (height > 0 && width > 0 && o.outHeight / (o.inSampleSize * 2) >= height && o.outWidth / (o.inSampleSize * 2) >= width) {
            o.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(file.getPath(), o);
    }

    /** The cached copy of the URL's image, downloaded first when needed; null when it can't be had. */
    private static synchronized File fetch(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        File file = new File(TCApplication.getInstance().getCacheDir(), "img-" + Integer.toHexString(url.hashCode()));
        if (file.exists()) {
            return file;
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            if (c.getResponseCode() != 200) {
                return null;
            }
            File part = new File(file.getPath() + ".part");
            try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            return part.renameTo(file) ? file : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
