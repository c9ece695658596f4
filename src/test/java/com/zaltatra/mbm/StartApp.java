/*
 * Builds the launcher intent and, when given, sets the address system property as its data. It
 * then takes MbmActivity through its start-up lifecycle and lets queued main-thread work finish.
 * Finally it renders the window's decor view into a bitmap and saves it as a PNG. NATIVE graphics
 * mode is what makes the drawing produce real pixels.
 */
package com.zaltatra.mbm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README), not part of the test run: launches the browser under
 * Robolectric from its launcher intent, with -Daddress=... as the intent's data, and writes a
 * picture of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // An empty default means no data is set, so the activity starts as it would from the
        // launcher.
        String address = System.getProperty("address", "");
        if (!address.isEmpty()) {
            intent.setData(Uri.parse(address));
        }
        MbmActivity activity = Robolectric.buildActivity(MbmActivity.class, intent).setup().get();
        // Runs the tasks posted during setup, so the picture shows the window after that work
        // rather than before it.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and opening the stream fails if the
        // target folder does not exist.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + file.getAbsolutePath());
    }
}
