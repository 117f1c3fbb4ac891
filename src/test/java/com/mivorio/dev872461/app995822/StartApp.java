/*
 * Starts the launcher activity under Robolectric, prints its title and each row of its list, then
 * draws the window's decor view into a bitmap and writes it as a PNG. Native graphics mode is set
 * so that drawing produces real pixels.
 */
package com.mivorio.dev872461.app995822;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): runs the launcher in Robolectric, prints what its screen shows
 * and writes a PNG of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Screen: " + launcher.getTitle());
        // As in the tests, the list is the first child of the content view.
        ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screens.getCount(); i++)
        {
            System.out.println("  " + screens.getItemAtPosition(i));
        }
        View decor = launcher.getWindow().getDecorView();
        // Sized to the decor view after setup; a view that had not been laid out would have width
        // 0 and make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory; writing fails if the target folder is missing.
        FileOutputStream out = new FileOutputStream("target/start.png");
        // PNG is lossless, so the quality of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture of the screen: target/start.png");
    }
}
