/*
 * Starts the app's launcher activity the way a home screen would, by resolving a MAIN/LAUNCHER
 * intent limited to the app's own package. It then runs that activity under Robolectric with
 * native graphics, so views really render, and lets queued main-thread work run. Finally it draws
 * the window into a bitmap and saves it as a PNG.
 */
package com.mivanix.screenshotcapture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher does, under Robolectric (the host here), and writes a picture of
 * the first screen to target/screens/home.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match, so if the package declares no launcher activity the list
        // is empty and the test fails with IndexOutOfBoundsException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> home = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() carries the activity through create, start, resume and visible, so its views are
        // laid out with real sizes.
        Activity activity = Robolectric.buildActivity(home, launcher).setup().get();
        // Advances the paused main looper by one second, running tasks posted or delayed up to
        // then, such as the stub banner's no-fill callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View screen = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this depends on layout having run.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screens/home.png");
        // mkdirs runs only when the folder is missing.
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("home screen of " + home.getName() + " written to " + file.getAbsolutePath());
    }
}
