/*
 * Starts the main activity under Robolectric with native graphics, runs pending main-looper work,
 * draws the window's decor view into an ARGB bitmap of its laid-out size and writes it as a PNG
 * file.
 */
package fmt.evikey;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import fmt.evikey.activity.MainBisActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start, not part of the test run: launches MainBisActivity as Android does, with the
 * manifest's application class, and saves what it shows to target/start-screenshot.png.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainBisActivity activity = Robolectric.buildActivity(MainBisActivity.class).setup().get();
        // Runs the messages queued during setup, so the drawing shows their effects.
        shadowOf(getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a zero width or height, so the decor view must already be
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start-screenshot.png");
        // try-with-resources closes the file even if compress throws.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot saved to " + out.getAbsolutePath());
    }
}
