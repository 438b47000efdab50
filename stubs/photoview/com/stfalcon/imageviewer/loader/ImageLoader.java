/*
 * Stand-in for the image viewer library behind PhotoViewer.kt (not served by Maven Central):
 * how the viewer asks its user to show one image.
 */
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
