/*
 * Builds the activity class the package manager's launch intent names, lets ScreenTest.start set
 * it up and wait for its rows, then draws the decor view into a bitmap and writes it as a PNG. The
 * activity is destroyed before the host is closed.
 */
package com.syderio.aldkerapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start command (see README), not one of the tests: launches the manifest's launcher
 * screen with Robolectric as its host, prints the titles it lists and writes a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        final AppHost host = new AppHost();
        final Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // Class.forName yields Class<?>, so the cast is unchecked, hence the suppression; it gives
        // screen.get() the screen's own type.
        final ActivityController<Audioplayer_1584559523_acecdda3d3> screen = Robolectric.buildActivity(
                (Class<Audioplayer_1584559523_acecdda3d3>) Class.forName(launcher.getComponent().getClassName()), launcher);
        for (String title : ScreenTest.start(host, screen))
            System.out.println("Track: " + title);

        final View window = screen.get().getWindow().getDecorView();
        // The bitmap is sized to the laid-out decor view; NATIVE graphics mode lets draw produce
        // real pixels.
        final Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        final File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        screen.destroy();
        host.close();
    }
}
