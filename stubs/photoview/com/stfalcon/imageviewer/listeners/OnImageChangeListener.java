/*
 * Stand-in for the image viewer library behind PhotoViewer.kt (not served by Maven Central):
 * told the position of the image swiped to.
 */
package com.stfalcon.imageviewer.listeners;

public interface OnImageChangeListener {
    void onImageChange(int position);
}
