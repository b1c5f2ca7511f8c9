/*
 * Renders the launcher offscreen and writes it to target/launcher.png; nothing is asserted. Native
 * graphics mode makes the drawing real, and the 360x640 dp mdpi qualifier makes the window match
 * the bitmap.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command: opens the launcher and saves a screenshot to target/launcher.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start
{
    @Test
    public void start() throws Exception
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View decor = main.getWindow().getDecorView();
        // At mdpi one dp is one pixel, so exact specs of 360 and 640 make the view fill the
        // 360x640 bitmap.
        decor.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        // Layout has to follow measure before draw, or the views have no position or size to paint
        // at.
        decor.layout(0, 0, 360, 640);
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target folder must already exist; FileOutputStream does not create it and throws if
        // it is missing.
        try (FileOutputStream out = new FileOutputStream(new File("target", "launcher.png")))
        {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
