package com.melvovio.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.appearance.AppearanceImages;
import com.melvovio.app.utils.appearance.SplashImages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * Images by URL, downloaded once into the app's cache. Local files (a path or file: URI) and
 * content: URIs are read as they are, without caching. Bitmaps reach views and callbacks on the
 * main thread; null stands for an image that can't be had.
 */
public final class ImageLoader {
    private ImageLoader() {
    }

    /** Told the scaled bitmap; implementers use either name. */
    public interface ImageCallback {
        /**
         * Default bridge: a caller that overrides only onImageLoaded still gets the bitmap, since
         * the loader always calls onBitmapLoaded.
         */
        default void onBitmapLoaded(Bitmap bitmap) {
            onImageLoaded(bitmap);
        }

        default void onImageLoaded(Bitmap bitmap) {
        }
    }

    /** Told the image as a drawable (null when it can't be had). */
    public abstract static class Callback {
        public abstract void onLoaded(Drawable image);
    }

    /** Told whether the image reached the view. */
    public interface ImageLoadCallback {
        void onSuccess();

        void onError();
    }

    /** The URL each view waits for: a recycled row shows only the image asked for last. */
    private static final Map<ImageView, String> wanted = new WeakHashMap<>();
    /** Images queued by addImage and the like, downloaded by preload. */
    private static final Set<String> queued = new LinkedHashSet<>();
    /**
     * Every result is posted here, so views and callbacks are only touched on the main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Shows the image in the view, scaled down to about height x width (0: no bound); the
     * placeholder (0: none, the view keeps what it shows) stays when the image can't be had.
     */
    public static void load(final ImageView view, final String url, int height, int width, int placeholderRes, final ImageLoadCallback callback) {
        // The placeholder goes up before the load starts, so a recycled view doesn't show its old
        // image during the download.
        if (placeholderRes != 0) {
            try {
                view.setImageResource(placeholderRes);
            } catch (Resources.NotFoundException e) {
                // not a drawable (lists pass 1 for "images, no placeholder"): shows none, as on a device
                view.setImageDrawable(null);
            }
        }
        // Recorded before the load starts. A later call for the same view overwrites it, and the
        // older result is then dropped below.
        wanted.put(view, url);
        bitmap(url, height, width, b -> {
            // The result is applied only while the view still waits for this URL. A null URL
            // passes when no other URL is waited for.
            if (url == null ? wanted.get(view) != null : !url.equals(wanted.get(view))) {
                return;
            }
            // The entry goes once the view is served, so a second finishing load of the same URL
            // for this view is dropped.
            wanted.remove(view);
            // On null the placeholder, or whatever the view showed, stays.
            if (b != null) {
                view.setImageBitmap(b);
            }
            if (callback != null) {
                if (b != null) {
                    callback.onSuccess();
                } else {
                    callback.onError();
                }
            }
        });
    }

    public static void load(ImageView view, String url) {
        load(view, url, 0, 0, 0, null);
    }

    public static void load(String url, ImageView view) {
        load(view, url, 0, 0, 0, null);
    }

    public static void load(ImageView view, String url, int placeholderRes) {
        load(view, url, 0, 0, placeholderRes, null);
    }

    public static void load(String url, ImageView view, ImageLoadCallback callback) {
        load(view, url, 0, 0, 0, callback);
    }

    public static void load(ImageView view, String url, int height, int width, int placeholderRes) {
        load(view, url, height, width, placeholderRes, null);
    }

    public static void loadImage(ImageView view, String url) {
        load(view, url, 0, 0, 0, null);
    }

    public static void loadImage(ImageView view, String url, int placeholderRes) {
        load(view, url, 0, 0, placeholderRes, null);
    }

    public static void loadImage(ImageView view, String url, int height, int width, int placeholderRes) {
        load(view, url, height, width, placeholderRes, null);
    }

    public static void loadImage(ImageView view, Uri uri) {
        load(view, uri.toString(), 0, 0, 0, null);
    }

    public static void loadImage(ImageView view, Uri uri, int height, int width) {
        load(view, uri.toString(), height, width, 0, null);
    }

    /**
     * Loads the image, scaled down to about height x width, in the background; the callback gets
     * it on the main thread, or null when it can't be had.
     */
    public static void load(final String url, final int height, final int width, final ImageCallback callback) {
        bitmap(url, height, width, callback::onBitmapLoaded);
    }

    public static void load(String url, Consumer<Bitmap> done) {
        bitmap(url, 0, 0, done);
    }

    public static void loadOriginal(String url, Consumer<Bitmap> done) {
        bitmap(url, 0, 0, done);
    }

    public static void loadBitmap(String url, Consumer<Bitmap> done) {
        bitmap(url, 0, 0, done);
    }

    public static void load(String url, final Callback callback) {
        bitmap(url, 0, 0, b -> callback.onLoaded(b == null ? null : new BitmapDrawable(TCApplication.getInstance().getResources(), b)));
    }

    /** The image at full size, loaded on the calling thread; null when it can't be had. */
    public static Bitmap loadBitmap(String url) {
        // URLs not yet cached are downloaded here, on the calling thread. On the main thread
        // Android refuses the network call, which ends as null, so call this off the main thread.
        return decode(file(url), 0, 0);
    }

    public static Bitmap downloadBitmap(String url) {
        return loadBitmap(url);
    }

    public static Drawable loadDrawable(String url) {
        Bitmap b = loadBitmap(url);
        return b == null ? null : new BitmapDrawable(TCApplication.getInstance().getResources(), b);
    }

    /** The one asynchronous body: decodes in the background, hands the bitmap on on the main thread. */
    private static void bitmap(final String url, final int height, final int width, final Consumer<Bitmap> done) {
        // Decodes run in parallel on the shared pool. fetch is synchronized, so downloads go one
        // at a time.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final Bitmap bitmap = decode(file(url), height, width);
            // done runs even when bitmap is null.
            main.post(() -> done.accept(bitmap));
        });
    }

    /** Writes the image of one file, scaled to width x height, into another; false when it fails. */
    public static boolean compressImage(String from, String to, Bitmap.CompressFormat format, int quality, float width, float height) {
        Bitmap source = BitmapFactory.decodeFile(from);
        // A size below 1 is refused before scaling, as createScaledBitmap throws for a width or
        // height of 0 or less.
        if (source == null || width < 1 || height < 1) {
            return false;
        }
        // Scaled to exactly this size; the aspect ratio isn't kept.
        Bitmap scaled = Bitmap.createScaledBitmap(source, Math.round(width), Math.round(height), true);
        try (OutputStream out = new FileOutputStream(to)) {
            return scaled.compress(format, quality, out);
        } catch (Exception e) {
            return false;
        }
    }

    /** The file path behind a picked image's URI; null when it has none. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Other schemes ask the provider for the DATA column. A provider without it, or a failed
        // query, gives null.
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A file: URI of a copy of the content, for content that has no path; null when it can't be read. */
    public static Uri resolveContentUri(Context context, Uri uri) {
        // Named by the URI's hashCode: the same URI always lands in the same file, and each call
        // replaces the earlier copy.
        File copy = copy(context, uri, "picked-" + Integer.toHexString(uri.toString().hashCode()));
        return copy == null ? null : Uri.fromFile(copy);
    }

    /** Queues an image for preload. */
    public static void addImage(String url) {
        synchronized (queued) {
            // Null and empty URLs are skipped. The set keeps the order of first arrival and drops
            // duplicates.
            if (!StringUtils.isEmpty(url)) {
                queued.add(url);
            }
        }
    }

    /** Queues the splash image(s) the event shows at start. */
    public static void setSplashImage(String eventId) {
        addImage(SplashImages.getImageUrl("splashscreeniPhone5", Logger.appId, eventId));
        if (isTablet()) {
            addImage(SplashImages.getImageUrl("splashscreenipadportrait", Logger.appId, eventId));
            addImage(SplashImages.getImageUrl("splashscreenipadlandscape", Logger.appId, eventId));
        }
    }

    /** Queues the event's header image. */
    public static void setHeaderImage(String eventId) {
        addImage(SplashImages.getImageUrl(isTablet() ? "tabletHeaderImage" : "headerImage", Logger.appId, eventId));
    }

    /** Downloads the queued images in the background. */
    public static void preload() {
        final List<String> urls;
        synchronized (queued) {
            // A snapshot, so addImage or release during the downloads doesn't disturb the loop.
            // preload leaves the queue as it is.
            urls = new ArrayList<>(queued);
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            for (String url : urls) {
                // The result is ignored: a failed download leaves no cache file and is tried again
                // at the next use.
                fetch(url);
            }
        });
    }

    /** Empties the queue. */
    public static void release() {
        synchronized (queued) {
            queued.clear();
        }
    }

    private static boolean isTablet() {
        return TCApplication.getInstance().getResources().getBoolean(R.bool.tablet);
    }

    /** Downloads the images of the app's and the event's appearance, ahead of their use. */
    public static void preloadEventImages(String eventId) {
        new AppearanceImages().cacheAppearanceImages(eventId);
    }

    private static Bitmap decode(File file, int height, int width) {
        if (file == null) {
            return null;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the size into outWidth/outHeight, without allocating pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), o);
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        // Doubles the sample size while halving once more still meets every bound given. E.g.
        // 4000x3000 with height 500, width 0: 3000/2 and 3000/4 stay at or above 500, but 3000/8 =
        // 375 doesn't, so inSampleSize is 4 and the bitmap is 1000x750. An unreadable file leaves
        // the size at -1, which ends the loop at once.
        while ((height > 0 || width > 0) && (height <= 0 || o.outHeight / (o.inSampleSize * 2) >= height) && (width <= 0 || o.outWidth / (o.inSampleSize * 2) >= width)) {
            o.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(file.getPath(), o);
    }

    /** The file holding the image of a URL, a content: URI or a path; null when it can't be had. */
    private static File file(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        // Only http(s) images are cached.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return fetch(url);
        }
        if (url.startsWith("content:")) {
            // content: URIs are copied afresh on each call, into a file named by the URL's
            // hashCode.
            return copy(TCApplication.getInstance(), Uri.parse(url), "content-" + Integer.toHexString(url.hashCode()));
        }
        // A file: URI is reduced to its path; anything else is taken as a path. Missing files and
        // directories give null.
        File f = new File(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
        return f.isFile() ? f : null;
    }

    private static File copy(Context context, Uri uri, String name) {
        File file = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in != null && write(in, file) ? file : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean write(InputStream in, File file) throws java.io.IOException {
        // Written under a .part name and renamed at the end, so fetch's exists() check never takes
        // a half-written download for a complete one.
        File part = new File(file.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        // false when the rename fails.
        return part.renameTo(file);
    }

    /** The cached copy of the URL's image, downloaded first when needed; null when it can't be had. */
    private static synchronized File fetch(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        // Named by the URL's hashCode. Once the file exists, the URL is never downloaded again.
        File file = new File(TCApplication.getInstance().getCacheDir(), "img-" + Integer.toHexString(url.hashCode()));
        if (file.exists()) {
            return file;
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Any status but 200 caches nothing, so the next use tries again.
            if (c.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return write(in, file) ? file : null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
