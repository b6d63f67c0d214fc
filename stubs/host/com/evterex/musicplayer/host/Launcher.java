/*
 * The start of the app on the host (Robolectric): fills the MediaStore stand-in from the catalogue,
 * starts MyApplication and MainActivity (or the activity named by the system property "screen"),
 * lets the lists load, writes a picture of the screen to a PNG (system property "png", default
 * target/screen.png) and prints the visible texts. Run with
 * mvn -q test -Dtest=Launcher [-Dcatalogue=FILE] [-Dscreen=SimpleActivityName] [-Dpng=FILE]
 */
package com.evterex.musicplayer.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evterex.musicplayer.MainActivity;
import com.evterex.musicplayer.MyApplication;
import com.evterex.musicplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue("the application is not MyApplication: " + app, app instanceof MyApplication);
        Host.install(app);

        String screen = System.getProperty("screen", "MainActivity");
        Class<? extends Activity> screenClass = Class.forName(screen.contains(".") ? screen
            : "com.evterex.musicplayer." + screen).asSubclass(Activity.class);
        if (screenClass != MainActivity.class) {
            // the other screens are opened from the main one; its shuffle button starts the player
            // that the equalizer and the queue screen need
            Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.fab).performClick();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, screenClass);
        Activity activity = Robolectric.buildActivity(screenClass, intent).setup().get();
        // the lists load on background threads and post back to the main looper
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(screen + " finished at start", activity.isFinishing());

        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("=== " + screenClass.getSimpleName() + ": picture " + png + "; visible texts:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // views scrolled off the screen (e.g. the pager's next tab) are not visible
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
