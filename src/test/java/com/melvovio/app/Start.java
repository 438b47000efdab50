package com.melvovio.app;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start (README): starts the event server stand-in, launches the launcher, lets it settle, writes target/start.png and
 * prints the texts that the screen shows. Run by name; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The server is not stopped; this runs once by name.
        AppHost.serve();
        // Started without an event id, unlike the tests.
        Activity shown = AppHost.start();
        // The relative path resolves against the working directory.
        File png = new File("target/start.png");
        AppHost.screenshot(shown, png);
        System.out.println("Screen: " + shown.getClass().getSimpleName() + ", picture: " + png.getAbsolutePath());
        for (String text : AppHost.texts(shown)) {
            System.out.println("  " + text);
        }
    }
}
