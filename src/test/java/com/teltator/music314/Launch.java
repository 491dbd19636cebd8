/*
 * Starts PiActivity through Robolectric's full lifecycle, prints the URL the web view was last
 * told to load and the toolbar title, then draws the window's decor view into a bitmap and writes
 * it out as a PNG. Native graphics mode is set so the draw goes through real graphics code.
 */
package com.teltator.music314;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, not a test: Robolectric starts PiActivity as Android would, this prints what it
 * shows and saves a screenshot to target/pi-activity.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        PiActivity activity = Robolectric.buildActivity(PiActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("toolbar: " + activity.getSupportActionBar().getTitle());
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size; setup() has already run layout, and a width
        // or height of 0 would make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream constructor throws FileNotFoundException.
        File file = new File("target/pi-activity.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
