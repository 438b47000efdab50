package com.melvovio.app.utils;

/** File names. */
public final class FileUtils {
    private FileUtils() {
    }

    /** The last segment of the URL's path, e.g. "programme.pdf" for ".../pages/programme.pdf?x=1". */
    public static String getFileName(String url) {
        // The query and fragment are cut first. Null gives "", a URL ending in "/" gives "", and a
        // URL without "/" is returned whole.
        String path = url == null ? "" : url.split("[?#]")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
