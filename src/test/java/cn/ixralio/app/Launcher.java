package cn.ixralio.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the stub server on 127.0.0.1, launches MainActivity under
 * Robolectric against it, prints the texts on screen and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test public void start() throws Exception {
        MainActivity activity = Harness.launch();
        System.out.println("轻身笺 against " + Harness.stub().origin() + ":");
        for (String text : Harness.texts(activity)) System.out.println("  " + text);
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        window.draw(canvas);
        // Dialogs are drawn over the window, centred, as the phone shows them.
        for (View dialog : Harness.screens(activity).subList(0, Harness.screens(activity).size() - 1)) {
            canvas.drawColor(0x55000000);
            canvas.save();
            canvas.translate((window.getWidth() - dialog.getWidth()) / 2f, (window.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) { screen.compress(Bitmap.CompressFormat.PNG, 100, output); }
        System.out.println("screen saved to target/screen.png");
    }
}
